/*
 * Holds one row of the order_for_discount_refund_report table, mapped to columns with
 * javax.persistence annotations. Lombok @Data generates getters, setters, equals, hashCode and
 * toString from every field, so studentName also takes part in equality and printing. Most fields
 * state their column names explicitly.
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
@Table(name = "order_for_discount_refund_report")
public class OrderForDiscountRefundReport {

    /**
     * The database identity column assigns this value on insert, so it stays null on an instance
     * that has not yet been persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "biz_id")
    private Long bizId;
    @Column(name = "corp_id")
    private String corpId;
    @Column(name = "discount_order_no")
    private String discountOrderNo;
    @Column(name = "discount_refund_no")
    private String discountRefundNo;
    @Column(name = "biz_unit_code")
    private String bizUnitCode;
    @Column(name = "student_id")
    private Long studentId;
    @Column(name = "refund_way")
    private Integer refundWay;
    @Column(name = "refund_amount")
    private Long refundAmount;
    @Column(name = "refund_channel_name")
    private String refundChannelName;
    @Column(name = "is_transfer_refund")
    private Integer isTransferRefund;
    @Column(name = "new_order_no")
    private String newOrderNo;
    @Column(name = "sales_id")
    private Long salesId;
    @Column(name = "sales_branch_school_id")
    private Long salesBranchSchoolId;
    @Column(name = "sales_branch_school_name")
    private String salesBranchSchoolName;
    @Column(name = "refund_branch_school_id")
    private Long refundBranchSchoolId;
    @Column(name = "refund_branch_school_name")
    private String refundBranchSchoolName;
    @Column(name = "entry_branch_school_id")
    private Long entryBranchSchoolId;
    @Column(name = "entry_branch_school_name")
    private String entryBranchSchoolName;
    private Long performanceSchoolId;
    private String performanceSchoolName;
    @Column(name = "remark")
    private String remark;
    @Column(name = "refund_time")
    private Date refundTime;
    @Column(name = "create_time")
    private Date createTime;

    @Transient
    private String studentName;
}
