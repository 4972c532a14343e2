/*
 * Maps one row of the order_refund table to a Lombok @Data bean, whose generated accessors,
 * equals, hashCode and toString cover every field. JPA @Column annotations name the column for
 * each stored field, while the @Transient block holds order values that sit on the object but are
 * never written. Amounts are whole numbers in Long fields, and types, ways, statuses and flags are
 * Integer codes, so any of them may be null until set.
 */
package cn.mirevo.trade.dal.refund.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Data;

@Data
@Table(name = "order_refund")
public class OrderRefund {

    /**
     * The database generates the key on insert (IDENTITY), so a new instance should leave id null
     * before it is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "corp_id")
    private String corpId;

    @Column(name = "refund_no")
    private String refundNo;

    @Column(name = "order_id")
    private Long orderId;

    @Column(name = "order_no")
    private String orderNo;

    @Column(name = "history_order_id")
    private Long historyOrderId;

    @Column(name = "new_order_no")
    private String newOrderNo;

    @Column(name = "order_for_discount_id")
    private Long orderForDiscountId;

    @Column(name = "biz_unit_code")
    private String bizUnitCode;

    /**
     * refundType, refundWay and refundTransfer are three independent Integer codes, each read
     * exactly as stored.
     */
    @Column(name = "refund_type")
    private Integer refundType;

    @Column(name = "refund_way")
    private Integer refundWay;

    @Column(name = "refund_transfer")
    private Integer refundTransfer;

    /**
     * refundAmount and deductAmount are held apart; no field here stores their difference or sum.
     */
    @Column(name = "refund_amount")
    private Long refundAmount;

    @Column(name = "deduct_amount")
    private Long deductAmount;

    @Column(name = "refund_reason")
    private String refundReason;

    @Column(name = "account_type")
    private Integer accountType;

    @Column(name = "account_name")
    private String accountName;

    @Column(name = "bank_name")
    private String bankName;

    @Column(name = "bank_no")
    private String bankNo;

    @Column(name = "is_need_mod_account")
    private Integer isNeedModAccount;

    /**
     * A single String column, so however many attachment links there are, they must share one
     * value.
     */
    @Column(name = "attachment_urls")
    private String attachmentUrls;

    @Column(name = "approve_no")
    private String approveNo;

    @Column(name = "approve_status")
    private Integer approveStatus;

    @Column(name = "approve_time")
    private Date approveTime;

    @Column(name = "payment_status")
    private Integer paymentStatus;

    @Column(name = "fail_reason")
    private String failReason;

    @Column(name = "remark")
    private String remark;

    /**
     * 以下取自订单，不入库
     */
    @Transient
    private Long studentId;

    @Transient
    private String protocolCode;

    @Transient
    private Long totalAmount;

    @Transient
    private Long stayFee;

    @Transient
    private Long discountAmount;

    @Transient
    private Long paidAmount;

    @Transient
    private Long salesId;

    @Transient
    private String salesNodeName;

    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_by")
    private Long updateBy;

    @Column(name = "update_time")
    private Date updateTime;

    @Column(name = "is_deleted")
    private Integer isDeleted;
}
