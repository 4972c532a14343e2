/*
 * Carries one course order's student details and fee amounts back to a caller, as a Lombok data
 * class whose generated accessors Swagger documents.
 */
package cn.mirevo.trade.sal.order.resp;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 查询订单金额响应
 *
 */
@ApiModel("查询订单金额响应")
@Data
public class QueryOrderAmountRespDto {
    @ApiModelProperty("课程编号")
    private String courseCode;
    @ApiModelProperty("课程名称")
    private String courseName;
    @ApiModelProperty("学员Id")
    private Long studentId;
    @ApiModelProperty("学员")
    private String studentName;
    @ApiModelProperty("下单时所填学员手机号")
    private String mobile;
    /**
     * Each amount field except carriedAmount starts at 0L, so one that is never set reads as zero
     * rather than null.
     */
    @ApiModelProperty("学费合计")
    private Long totalAmount = 0L;
    @ApiModelProperty("优惠金额")
    private Long discountAmount = 0L;
    @ApiModelProperty("已收金额")
    private Long paidAmount = 0L;
    @ApiModelProperty("应收金额")
    private Long shouldPayAmount = 0L;
    @ApiModelProperty("最小待付金额")
    private Long minWaitPayAmount = 0L;
    @ApiModelProperty("待付金额")
    private Long waitPayAmount = 0L;
    /**
     * With no default, this stays null when no carried amount is set, so arithmetic on it needs a
     * null check.
     */
    @ApiModelProperty("上笔订单结转金额")
    private Long carriedAmount;
    @ApiModelProperty("住宿费")
    private Long stayFee = 0L;
    private Long orderId;

    private Long signNodeId;
    private String signNodeName;
}
