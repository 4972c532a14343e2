/*
 * Maps one row of adjust_record through JPA annotations. The row links an adjustment to an order
 * and a refund, and holds the payee account, the approval state and the payment state. The fields
 * of the row are flat, with no nested objects. Every status and flag is a raw Integer, so values
 * are read and written without enum checks.
 */
package cn.mirevo.trade.dal.adjust.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "adjust_record")
public class AdjustRecord {

    /**
     * IDENTITY means the database assigns id on insert, and the id is empty until then.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "adjust_no")
    private String adjustNo;

    /**
     * The order is stored both by id and by number. Nothing in this class keeps the two
     * consistent, so both must be set together.
     */
    @Column(name = "order_id")
    private Long orderId;

    @Column(name = "order_no")
    private String orderNo;

    /**
     * The refund is stored as an id/number pair in the same way as the order.
     */
    @Column(name = "order_refund_id")
    private Long orderRefundId;

    @Column(name = "refund_no")
    private String refundNo;

    @Column(name = "student_id")
    private Long studentId;

    @Column(name = "biz_unit_code")
    private String bizUnitCode;

    @Column(name = "adjust_type")
    private Integer adjustType;

    @Column(name = "adjust_price")
    private Long adjustPrice;

    @Column(name = "adjust_reason")
    private String adjustReason;

    @Column(name = "attachment_urls")
    private String attachmentUrls;

    @Column(name = "account_type")
    private Integer accountType;

    @Column(name = "account_name")
    private String accountName;

    @Column(name = "account_no")
    private String accountNo;

    @Column(name = "bank_name")
    private String bankName;

    @Column(name = "is_need_mod_account")
    private Integer isNeedModAccount;

    /**
     * The approval number, status and time describe the approval result. payStatus and
     * paymentStatus below are separate columns and are updated independently.
     */
    @Column(name = "approve_no")
    private String approveNo;

    @Column(name = "approve_status")
    private Integer approveStatus;

    @Column(name = "approve_time")
    private Date approveTime;

    @Column(name = "pay_status")
    private Integer payStatus;

    @Column(name = "payment_status")
    private Integer paymentStatus;

    @Column(name = "fail_reason")
    private String failReason;

    @Column(name = "refuse_reason")
    private String refuseReason;

    @Column(name = "is_completed")
    private Integer isCompleted;

    @Column(name = "completed_time")
    private Date completedTime;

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
