/*
 * One row of the refund record list, joining refund details with order, student, sales, product,
 * agreement and payment-amount data for display.
 */
package cn.mirevo.trade.sal.refund.dto.resp;

import java.util.Date;

import lombok.Data;

/**
 * 退款管理 -退款记录列表
 */
@Data
public class OrderRefundRecrodListRespDto {

    /**
     * Business number of the refund itself, kept apart from the number of the order it refunds.
     */
    private String refundNum;

    private String orderNo;

    private Date createTime;

    /**
     * Amount refunded, held as a whole-number Long like every other amount field in this row.
     */
    private Long refundAmount;

    private String refundReason;

    private Integer refundType;

    /**
     * 渠道名称
     */
    private String channelTypeName;

    private Long studentId;

    private String studentName;

    private String mobile;

    private Long salesId;

    private String salesName;

    private String salesNodeName;

    private String performanceNodeName;

    private String bizUnitCode;

    private String bizUnitName;

    private String examTypeName;

    private String productName;

    private String productTypeName;

    private String courseName;

    private String protocolCode;

    private String protocolName;

    private Integer payStatus;

    /**
     * 合同金额
     */
    private Long totalAmount;

    private Long stayFee;

    /**
     * 优惠金额
     */
    private Long discountAmount;

    /**
     * 收款金额
     */
    private Long paidAmount;

    /**
     * 尾款金额
     */
    private Long remainAmount;
}
