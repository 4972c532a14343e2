/*
 * Request holding the inputs for computing an order amount: student mobile, course code, and
 * optional discount records, previous-order remaining amount, admission number, interview score,
 * stay fee and main order number. Only validateParam checks anything, and it requires just mobile
 * and courseCode, so every other field may arrive null.
 */
package cn.mirevo.trade.sal.order.req;

import cn.mirevo.trade.sal.discount.dto.DiscountDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.util.Assert;

/**
 * The all-arguments constructor takes fields in declaration order, so reordering or inserting
 * fields changes its parameter list for existing callers.
 */
@Data
@ApiModel("计算订单金额请求")
@NoArgsConstructor
@AllArgsConstructor
public class CalcOrderAmountReqDto {

    /**
     * 订单编号
     */
    @ApiModelProperty("订单编号")
    private String orderNo;

    /**
     * 学员手机号
     */
    @ApiModelProperty("学员手机号")
    private String mobile;

    /**
     * 课程编号
     */
    @ApiModelProperty("课程编号")
    private String courseCode;

    /**
     * 职位加密id
     */
    @ApiModelProperty("职位加密id")
    private String positionId;

    /**
     * 优惠编号(优惠购买记录)
     */
    @ApiModelProperty("优惠编号，优惠购买记录")
    private List<DiscountDto> discountDtos;

    /**
     * 上笔订单剩余金额
     */
    @ApiModelProperty("上笔订单剩余金额")
    private Long preRemainAmount;

    /**
     * 准考证号
     */
    @ApiModelProperty("准考证号")
    private String admissionNumber;

    /**
     * 进面分数
     */
    @ApiModelProperty("进面分数")
    private Float interviewScore;


    /**
     * 住宿费
     */
    @ApiModelProperty("住宿费")
    private Long stayFee;


    /**
     * 主订单号
     */
    @ApiModelProperty("主订单号")
    private String protocolOrderNo;

    /**
     * Not invoked automatically; callers must run it before using the request. Spring
     * Assert.hasText throws IllegalArgumentException when the value is null, empty or whitespace
     * only.
     */
    public void validateParam() {
        // Checked first, so a request missing both fields reports the mobile message.
        Assert.hasText(this.mobile, "学员手机号必传");
        Assert.hasText(this.courseCode, "课程编号必传");
    }

}
