/*
 * Plain data holder for one row of a refund-record list query, pairing refund details with order,
 * student, protocol, sales and course fields.
 */
package cn.mirevo.trade.dal.refund.dto;

import java.util.Date;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString from every field below.
 */
@Data
public class OrderRefundRecordListQueryResult {
    private Date createTime;

    /**
     * Amounts are whole Long values; units are not fixed here.
     */
    private Long refundAmount;

    private String channelTypeName;

    private Long createBy;

    private String orderNo;

    private Long studentId;

    private String mobile;

    private String protocolCode;

    private String protocolName;

    private Long totalAmount;

    private Long stayFee;

    private Long discountAmount;

    private Long paidAmount;

    private Long salesId;

    private String salesNodeName;

    private String performanceNodeName;

    private Long productId;

    private Long courseId;

    private Long orderCourseId;

    private Integer payStatus;

    private String refundNum;

    private String refundReason;

    private Integer refundType;
}
