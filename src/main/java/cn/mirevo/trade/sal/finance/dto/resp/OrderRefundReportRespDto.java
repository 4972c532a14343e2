/*
 * Holds one row of an order refund report as a flat, mutable bean: order and refund numbers, fee
 * and refund amounts as Long values, Integer flags, school, staff and channel names, and the
 * refund time. It has no logic of its own.
 */
package cn.mirevo.trade.sal.finance.dto.resp;

import java.util.Date;

import lombok.Data;

/**
 * Lombok generates the getters, setters, equals, hashCode and toString. Every field is a boxed
 * type, so any of them can be null.
 */
@Data
public class OrderRefundReportRespDto {
    private String orderNo;
    private String orderRefundNo;
    private String studentName;
    private Long tuitionFee;
    private Long extraFee;
    private Long paidTuitionFee;
    private Long paidExtraFee;
    private Integer isTransferRefund;
    private String refundWayDesc;
    private Long refundAmount;
    private String newOrderNo;
    private Long carriedTuitionFee;
    private Long carriedExtraFee;
    private Long redDashedTuitionFee;
    private Long redDashedExtraFee;
    private Long redDashedAdvanceTuitionFee;
    private Long redDashedAdvanceExtraFee;
    private Long promotionFee;
    private Long refundTuitionFee;
    private Long refundExtraFee;
    private Long totalRefundAmount;
    private Integer isProtocol;
    private String protocolCode;
    private String protocolCodeDesc;
    private String salesBranchSchoolName;
    private String refundBranchSchoolName;
    private String entryBranchSchoolName;
    private String performanceSchoolName;
    private String salesName;
    private Integer isAcrossRefund;
    private Date refundTime;
    private String refundTypeDesc;
    private String remark;
    private String refundChannelName;
}
