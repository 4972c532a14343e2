package cn.mirevo.trade.dal.dorm.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * Maps dorm_deposit_record, one deposit row for a student. It holds payment columns (prepay id,
 * out trade number, transaction id, completion time) and refund columns (out refund number, refund
 * id, apply and completion times, fail reason). It also carries the amount, status codes, biz
 * scope, a soft-delete flag and audit columns.
 */
@Data
@Table(name = "dorm_deposit_record")
public class DormDepositRecord {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * refunded and status are separate Integer columns, so the refund state is stored apart from
     * the status code.
     */
    @Column(name = "refunded")
    private Integer refunded;

    @Column(name = "status")
    private Integer status;

    @Column(name = "prepay_id")
    private String prepayId;

    @Column(name = "out_trade_no")
    private String outTradeNo;

    @Column(name = "pay_complete_time")
    private Date payCompleteTime;

    @Column(name = "transaction_id")
    private String transactionId;

    @Column(name = "refund_complete_time")
    private Date refundCompleteTime;

    @Column(name = "refund_fail_reason")
    private String refundFailReason;

    @Column(name = "student_id")
    private Long studentId;

    /**
     * A whole-number Long; this column holds no fractional part.
     */
    @Column(name = "amount")
    private Long amount;

    @Column(name = "out_refund_no")
    private String outRefundNo;

    @Column(name = "refund_id")
    private String refundId;

    @Column(name = "apply_refund_time")
    private Date applyRefundTime;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "is_deleted")
    private Integer isDeleted;

    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_by")
    private Long updateBy;

    @Column(name = "update_time")
    private Date updateTime;
}
