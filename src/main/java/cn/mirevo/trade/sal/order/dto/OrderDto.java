/*
 * Holds one order's data and does nothing else. Lombok's @Data generates getters, setters, equals,
 * hashCode and toString for every field. Each Swagger @ApiModelProperty gives that field's label
 * in the API docs. No field is computed here, so every amount, status and flag holds only what the
 * caller sets.
 */
package cn.mirevo.trade.sal.order.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;
import java.util.Map;

/**
 * 订单相关dto
 **/
@Data
public class OrderDto {

    @ApiModelProperty("订单编号")
    private String orderNo;

    @ApiModelProperty("报名分校ID")
    private Long entryNodeId;

    @ApiModelProperty("报名分校名称")
    private String entryNodeName;

    @ApiModelProperty("业绩分校id")
    private Long performanceNodeId;

    @ApiModelProperty("业绩分校名称")
    private String performanceNodeName;

    /**
     * This numeric code and the text in the next field share one label, but the class does not
     * link them, so setting one leaves the other unchanged.
     */
    @ApiModelProperty("支付状态 PayStatusEnum")
    private Integer payStatus;

    @ApiModelProperty("支付状态 PayStatusEnum")
    private String payStatusDesc;

    @ApiModelProperty("退转状态 RefundStatusEnum")
    private Integer refundStatus;

    @ApiModelProperty("退转状态 RefundStatusEnum")
    private String refundStatusDesc;

    @ApiModelProperty("提前已付的定金金额")
    private Long paidFrontAmount;

    @ApiModelProperty("结转金额")
    private Long carriedAmount;

    @ApiModelProperty("转课来源订单")
    private String originOrderNo;

    @ApiModelProperty("转课去向订单")
    private String transferOrderNo;

    @ApiModelProperty("协议补单对应协议订单")
    private String protocolOrderNo;

    @ApiModelProperty("学费合计")
    private Long totalAmount;

    @ApiModelProperty("优惠金额")
    private Long discountAmount;

    @ApiModelProperty("已收金额")
    private Long paidAmount;

    /**
     * Despite the label, nothing here derives this value from the total, discount or paid amounts,
     * so it must be set explicitly.
     */
    @ApiModelProperty("应收金额=尾款")
    private Long shouldPayAmount;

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

    @ApiModelProperty("学员类型")
    private String orderTypeDesc;

    @ApiModelProperty("创建人")
    private String creatorName;

    @ApiModelProperty("创建时间")
    private Date createTime;

    /**
     * These three permission flags start as false rather than null, so an unset flag reads as
     * denied. By contrast, canPayRequest below has no initializer and stays null until set.
     */
    @ApiModelProperty("能否录入成绩")
    private Boolean canAddScore = false;

    @ApiModelProperty("能否补录订单")
    private Boolean canSupplyOrder = false;

    @ApiModelProperty("能否换录订单")
    private Boolean canAgainSupplyOrder = false;

    @ApiModelProperty("是否发生过退差价")
    private Integer isRefundPriceSpread;

    @ApiModelProperty("退差价总额")
    private Long priceSpreadAmount;

    @ApiModelProperty("附件图片url")
    private String attachmentUrl;

    @ApiModelProperty("附件名称")
    private String attachmentName;

    @ApiModelProperty("住宿费")
    private Long stayFee;

    @ApiModelProperty("学段学科")
    private String studyPhaseSubject;

    /**
     * Keys are the sharing users' ids and values are their names, so each user appears at most
     * once.
     */
    @ApiModelProperty("分享人ids")
    private Map<Long, String> shareUserId2Name;

    @ApiModelProperty("发票状态")
    private Integer invoiceStatus;

    @ApiModelProperty("限制状态")
    private Integer confineValue;

    @ApiModelProperty("发票状态描述")
    private String invoiceStatusDesc;

    @ApiModelProperty("是否可以发起支付")
    private Boolean canPayRequest;

    @ApiModelProperty("待收金额")
    private Long waitPayAmount;

    private Long signNodeId;

    @ApiModelProperty("签约分校名称")
    private String signNodeName;


}
