/*
 * Carries one row of an order list response: order and course identity, student contact, schedule,
 * payment and refund status, money amounts and sales attribution. Lombok's @Data generates the
 * accessors, equals, hashCode and toString, and the Swagger annotations describe each field in the
 * generated API docs.
 */
package cn.mirevo.trade.sal.teaching.info.dto.resp;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

@ApiModel("订单列表响应")
@Data
public class OrderListRespDto {
    @ApiModelProperty("订单编号")
    private String orderNo;
    @ApiModelProperty("课程名称")
    private String courseName;
    @ApiModelProperty("学员Id")
    private Long studentId;
    @ApiModelProperty("学员")
    private String studentName;
    @ApiModelProperty("下单时所填学员手机号")
    private String mobile;
    /**
     * These two fields have no Swagger description.
     */
    private Integer subscribe;
    private String unionId;
    @ApiModelProperty("协议类型编码")
    private String protocolCode;
    @ApiModelProperty("开课时间")
    private Date startDate;
    @ApiModelProperty("结课时间")
    private Date endDate;
    @ApiModelProperty("课时")
    private Float classHour;
    @ApiModelProperty("天数")
    private Float days;
    @ApiModelProperty("天数")
    private Integer isStay;
    @ApiModelProperty("报名分校ID")
    private Long entryNodeId;
    /**
     * The status code and its text form share one description naming PayStatusEnum.
     */
    @ApiModelProperty("支付状态 PayStatusEnum")
    private Integer payStatus;
    @ApiModelProperty("支付状态 PayStatusEnum")
    private String payStatusDesc;
    @ApiModelProperty("退转状态 RefundStatusEnum")
    private Integer refundStatus;
    @ApiModelProperty("退转状态 RefundStatusEnum")
    private String refundStatusDesc;
    /**
     * The four amounts are whole-number Longs, with no fractional part.
     */
    @ApiModelProperty("学费合计")
    private Long totalAmount;
    @ApiModelProperty("优惠金额")
    private Long discountAmount;
    @ApiModelProperty("收款金额")
    private Long paidAmount;
    @ApiModelProperty("尾款")
    private Long remainAmount;
    @ApiModelProperty("协议订单编号")
    private String protocolOrderNo;
    @ApiModelProperty("成单人id")
    private Long salesId;
    @ApiModelProperty("成单人")
    private String salesName;
    @ApiModelProperty("成单分校")
    private String salesNodeName;
    @ApiModelProperty("代理商")
    private String agentMerchant;
    @ApiModelProperty("备注信息")
    private String remark;
    @ApiModelProperty("更新人id")
    private String updaterName;
    @ApiModelProperty("更新时间")
    private Date updateTime;
    /**
     * Starts as false, so it reads false rather than null unless a caller sets it.
     */
    @ApiModelProperty("是否可以录入成绩")
    private Boolean canAddScore = false;

    /* ############# 补充字段 #################### */
    private Long orderId;
    private Integer period;
    private Integer gender;
    /**
     * Holds the text form of gender, next to its integer code.
     */
    private String genderDesc;
    private Integer signStatus;
    private String signStatusDesc;
    private Long stayFee;
    private Date createTime;
}
