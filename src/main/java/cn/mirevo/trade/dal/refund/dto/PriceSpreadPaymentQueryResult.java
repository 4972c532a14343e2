/*
 * Carries one result row of a price-spread payment query as a mutable holder with order, refund,
 * person, product and amount fields, all boxed so any may be null.
 */
package cn.mirevo.trade.dal.refund.dto;

import java.util.Date;

import lombok.Data;

@Data
public class PriceSpreadPaymentQueryResult {
    private String orderNo;
    private String refundNo;
    private Long studentId;
    private Long refundAmount;
    private Date refundTime;
    private Integer refundReasonId;
    private String channelTypeName;
    private Long salesId;
    private String salesNodeName;
    private String performanceNodeName;
    private String bizUnitCode;
    private String examTypeCode;
    private String productName;
    private String productTypeCode;
    private String protocolCode;
    private String courseName;
    private Long oldTotalAmount;
    private Long oldPaidAmount;
    private Long newTotalAmount;
    private Long newPaidAmount;
    private Long remainAmount;
    private Long priceSpreadAmount;

    /**
     * These four fields are set and read apart from the group above.
     */
    private Long productId;
    private Long courseId;
    private Long discountAmount;
    private Long stayFee;
}
