/*
 * Plain Lombok data holder for a discount refund's detail response, bundling the order's base
 * detail, the refund application with its approval and payment state, and its payment records.
 */
package cn.mirevo.trade.sal.refund.dto.resp;

import cn.mirevo.trade.sal.order.resp.OrderDetailRespDto;
import lombok.Data;

import java.util.Date;
import java.util.List;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field, including the
 * payment list.
 */
@Data
public class DiscountRefundDetailRespDto {

    /**
     *  基本信息
     */
    private OrderDetailRespDto orderDetailRespDto;

    /**
     * 退款申请信息
     */
    private Long refundAmount;

    private String refundNo;

    /**
     * Numeric code kept beside a separate text field; nothing here keeps the pair in step, and the
     * same holds for the account type, approval status and payment status pairs.
     */
    private Integer refundWay;

    private String refundWayDesc;

    private String refundReason;

    private Integer accountType;

    private String accountTypeDesc;

    private String accountName;

    private String bankNo;

    private String bankName;

    private String approveNo;

    private Integer approveStatus;

    private String approveStatusDesc;

    /**
     * Wrapper types can be null, so unboxing without a check can throw.
     */
    private Integer paymentStatus;

    private String paymentStatusDesc;

    private String refuseReason;

    private Date paymentTime;

    private String remark;

    private String creatorName;

    private Date createTime;

    private Date updateTime;

    /**
     * 支付信息
     */
    private List<PaymentDetailRespDto> paymentDetails;
}
