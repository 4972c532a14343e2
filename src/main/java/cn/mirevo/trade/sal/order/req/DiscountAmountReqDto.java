/*
 * Carries the inputs for working out an order's discount amount: the student's mobile, course and
 * position identifiers, the tuition total and stay fee, the chosen discount entries, exam details
 * such as admission number and interview score, and the main order number. Lombok generates the
 * accessors, equals, hashCode and toString, and the Swagger annotations describe each field in the
 * API docs.
 */
package cn.mirevo.trade.sal.order.req;

import cn.mirevo.trade.sal.discount.dto.DiscountDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;

@Data
@ApiModel("优惠金额请求")
public class DiscountAmountReqDto {

    /**
     * 学员手机号
     */
    @ApiModelProperty(value = "学员手机号")
    private String mobile;

    /**
     * 课程编号
     */
    @ApiModelProperty(value = "课程编号")
    private String courseCode;

    /**
     * 职位加密id
     */
    @ApiModelProperty(value = "职位加密id")
    private String positionId;

    /**
     * 学费合计
     */
    @ApiModelProperty(value = "学费合计")
    private Long totalAmount;

    /**
     * 住宿费
     */
    @ApiModelProperty(value = "住宿费")
    private Long stayFee;

    /**
     * 优惠编号,优惠购买记录
     */
    @ApiModelProperty(value = "优惠编号,优惠购买记录")
    private List<DiscountDto> discountDtos;

    /**
     * 准考证号
     */
    @ApiModelProperty(value = "准考证号")
    private String admissionNumber;

    /**
     * 进面分数
     */
    @ApiModelProperty(value = "进面分数")
    private Float interviewScore;

    /**
     * 主订单
     */
    @ApiModelProperty(value = "主订单")
    private String protocolOrderNo;

    /**
     * Declaring the full constructor removes Java's implicit default one, so this keeps empty
     * creation followed by the generated setters possible.
     */
    public DiscountAmountReqDto() {}

    /**
     * Stores each argument as given, so the caller's discount list is shared, not copied.
     */
    public DiscountAmountReqDto(String mobile, String courseCode, String positionId, Long totalAmount,
        Long stayFee, List<DiscountDto> discountDtos, String admissionNumber, Float interviewScore,
        String protocolOrderNo) {
        this.mobile = mobile;
        this.courseCode = courseCode;
        this.positionId = positionId;
        this.totalAmount = totalAmount;
        this.stayFee = stayFee;
        this.discountDtos = discountDtos;
        this.admissionNumber = admissionNumber;
        this.interviewScore = interviewScore;
        this.protocolOrderNo = protocolOrderNo;
    }
}
