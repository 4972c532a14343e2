/*
 * Maps order_for_discount_refund, one refund request against an order-for-discount. It is
 * identified by refundNo and tied to the discount order, the discount and the student. Its columns
 * cover where the money goes (account type, name, bank, account number), the approval step
 * (number, status, pass time, refusal reason) and the payout result (payment status, failure
 * reason).
 */
package cn.mirevo.trade.dal.refund.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "order_for_discount_refund")
public class OrderForDiscountRefund {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "corp_id")
    private String corpId;

    @Column(name = "refund_no")
    private String refundNo;

    /**
     * The discount order is referenced by both id and number, so either key finds the refund
     * without a join. The two must be written together to stay in step.
     */
    @Column(name = "order_for_discount_id")
    private Long orderForDiscountId;

    @Column(name = "order_for_discount_no")
    private String orderForDiscountNo;

    @Column(name = "discount_id")
    private Long discountId;

    @Column(name = "student_id")
    private Long studentId;

    @Column(name = "biz_unit_code")
    private String bizUnitCode;

    @Column(name = "refund_way")
    private Integer refundWay;

    /**
     * A whole-number Long amount, so any fractional currency has to be scaled to an integer unit
     * before it is saved.
     */
    @Column(name = "refund_amount")
    private Long refundAmount;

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

    @Column(name = "approve_no")
    private String approveNo;

    @Column(name = "approve_status")
    private Integer approveStatus;

    /**
     * Set only once an approval has passed. As a boxed Date, it stays null for requests that are
     * pending or refused.
     */
    @Column(name = "approve_pass_time")
    private Date approvePassTime;

    @Column(name = "payment_status")
    private Integer paymentStatus;

    @Column(name = "fail_reason")
    private String failReason;

    @Column(name = "refuse_reason")
    private String refuseReason;

    @Column(name = "remark")
    private String remark;

    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_by")
    private Long updateBy;

    @Column(name = "update_time")
    private Date updateTime;

    /**
     * Logical-deletion flag: removed refunds stay in the table, so reads of live requests must
     * filter on it.
     */
    @Column(name = "is_deleted")
    private Integer isDeleted;
}
