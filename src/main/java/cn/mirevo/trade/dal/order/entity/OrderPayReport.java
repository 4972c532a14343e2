/*
 * Maps one row of the order_pay_report table to a Lombok data object recording an order's payment:
 * order and student references, sales, entry and performance school, fees due and paid, pay
 * channel and time. The fields are plain state with generated accessors, and no logic runs here.
 */
package cn.mirevo.trade.dal.order.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field, including the
 * transient studentName, so two objects differing only in that name are unequal.
 */
@Data
@Table(name = "order_pay_report")
public class OrderPayReport {
  /**
   * Null until the database's identity column assigns a value on insert.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  @Column(name = "biz_id")
  private Long bizId;
  @Column(name = "corp_id")
  private String corpId;
  @Column(name = "order_no")
  private String orderNo;
  @Column(name = "biz_unit_code")
  private String bizUnitCode;
  private Long tuitionFee;
  private Long extraFee;
  private Long shouldPayAmount;
  @Column(name = "protocol_code")
  private String protocolCode;
  @Column(name = "student_id")
  private Long studentId;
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
  private String performanceSchoolName;
  @Column(name = "is_transfer_entry")
  private Integer isTransferEntry;
  @Column(name = "origin_order_no")
  private String originOrderNo;
  @Column(name = "pay_channel_name")
  private String payChannelName;
  @Column(name = "paid_amount")
  private Long paidAmount;
  @Column(name = "paid_tuition_fee")
  private Long paidTuitionFee;
  @Column(name = "paid_extra_fee")
  private Long paidExtraFee;
  @Column(name = "pay_time")
  private Date payTime;
  @Column(name = "remark")
  private String remark;

  /**
   * Transient, so it is left out of the table mapping and is not read from or written to
   * order_pay_report.
   */
  @Transient
  private String studentName;
  @Column(name = "is_current")
  private Integer isCurrent;
}
