/*
 * Maps one row of the discount_pay_report table to a mutable bean, with Lombok generating
 * accessors, toString, equals and hashCode over every field, the transient student name included.
 */
package cn.mirevo.trade.dal.order.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 折扣订单支付报表
 */
@Table(name = "discount_pay_report")
@Setter
@Getter
@ToString
@EqualsAndHashCode
public class DiscountPayReport {

    /**
     * The database assigns this key through an identity column on insert, so a new report needs no
     * id before it is saved.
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

    @Column(name = "biz_unit_code")
    private String bizUnitCode;

    @Column(name = "student_id")
    private Long studentId;

    @Column(name = "should_pay_amount")
    private Long shouldPayAmount;

    @Column(name = "is_transfer")
    private Integer isTransfer;

    @Column(name = "pay_channel_name")
    private String payChannelName;

    @Column(name = "origin_order_no")
    private String originOrderNo;
    @Column(name = "sales_id")
    private Long salesId;
    @Column(name = "sales_branch_school_id")
    private Long salesBranchSchoolId;
    @Column(name = "sales_branch_school_name")
    private String salesBranchSchoolName;
    @Column(name = "entry_branch_school_id")
    private Long entryBranchSchoolId;
    @Column(name = "entry_branch_school_name")
    private String entryBranchSchoolName;
    private Long performanceSchoolId;
    private String  performanceSchoolName;
    private String  remark;
    private Date    payTime;
    @Column(name = "create_time")
    private Date    createTime;

    /**
     * Kept out of persistence, yet still part of equals and hashCode, so two objects for the same
     * row differ when only one has the name set.
     */
    @Transient
    private String studentName;
}
