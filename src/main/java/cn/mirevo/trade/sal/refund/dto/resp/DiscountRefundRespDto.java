/*
 * Holds one discount refund record for a response: identifiers for the refund, order, discounted
 * item and approval, the student, amounts, the approval, payment and refund-way codes each beside
 * a description string, the applicant and creation time, business unit, pay channel and failure
 * reason.
 */
package cn.mirevo.trade.sal.refund.dto.resp;

import java.util.Date;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field; since amounts
 * and codes are boxed Long and Integer, each may be null until set.
 */
@Data
public class DiscountRefundRespDto {
    /**
     * 优惠退款单号
     */
    private String refundNo;

    /**
     * 订单编号
     */
    private String orderForDiscountNo;

    /**
     * 优惠商品名称
     */
    private String discountName;

    /**
     * 优惠商品编码
     */
    private String discountNo;

    /**
     * 学员姓名
     */
    private String studentName;

    /**
     * 学员手机号
     */
    private String mobile;

    /**
     * 退款金额
     */
    private Long refundAmount;

    /**
     * 原始前期金额
     */
    private Long frontMoney;

    /**
     * 审批单号
     */
    private String approveNo;

    /**
     * 审批状态
     */
    private Integer approveStatus;

    /**
     * 审批状态描述
     */
    private String approveStatusDesc;

    /**
     * 支付状态
     */
    private Integer paymentStatus;

    /**
     * 支付状态描述
     */
    private String paymentStatusDesc;

    /**
     * 退款方式
     */
    private Integer refundWay;

    /**
     * 退款方式描述
     */
    private String refundWayDesc;

    /**
     * 申请人
     */
    private String creatorName;

    /**
     * 申请时间
     */
    private Date createTime;

    /**
     * 事业部名称
     */
    private String bizUnitName;

    /**
     * 优惠类型
     */
    private Integer discountWay;

    /**
     * 优惠类型名称
     */
    private String discountWayDesc;

    /**
     * 优惠金额
     */
    private Long discountAmount;

    /**
     * 收款通道ID
     */
    private Long payChannelId;

    /**
     * 收款通道名称
     */
    private String payChannelName;

    /**
     * 是否需要接口调账
     */
    private Integer isNeedModAccount;

    /**
     * 退款失败原因
     */
    private String failReason;
}
