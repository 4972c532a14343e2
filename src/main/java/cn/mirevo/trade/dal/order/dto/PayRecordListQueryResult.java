/*
 * A flat Lombok row that does not extend Order, so order-side columns such as orderNo, totalAmount
 * and payStatus are declared again here.
 */
package cn.mirevo.trade.dal.order.dto;

import java.util.Date;

import lombok.Data;

/**
 * 收款记录列表查询结果：收款记录 + 订单/订单课程
 */
@Data
public class PayRecordListQueryResult {

    private Date createTime;

    private Date updateTime;

    /**
     * This record's own amount, kept apart from the order's totalAmount and paidAmount below.
     */
    private Long amount;

    private Integer status;

    private Long payChannelId;

    private String outTradeNum;

    private Long createBy;

    private Long issuer;

    private Integer issuanceStatus;

    private Long issuanceNum;

    private String invoiceRemark;

    private String orderNo;

    private Long studentId;

    private String mobile;

    private String protocolCode;

    private Long totalAmount;

    private Long stayFee;

    private Long discountAmount;

    private Long paidAmount;

    private Integer payStatus;

    private Long salesId;

    private String salesNodeName;

    private String performanceNodeName;

    private Long orderCourseId;

    private Long productId;

    private Long courseId;

}
