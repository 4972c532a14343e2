/*
 * Maps one row of the order_income_report table to a mutable record linking an order, course,
 * student, sales staff and branch schools with carried fees and type codes; Lombok @Data generates
 * its getters, setters, equals, hashCode and toString.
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

@Data
@Table(name = "order_income_report")
public class OrderIncomeReport {

    /**
     * The database assigns this key on insert, so it stays null on a new object until it is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "corp_id")
    private String corpId;

    @Column(name = "order_id")
    private Long orderId;

    @Column(name = "order_no")
    private String orderNo;

    @Column(name = "biz_unit_code")
    private String bizUnitCode;

    @Column(name = "student_id")
    private Long studentId;

    @Column(name = "course_id")
    private Long courseId;

    @Column(name = "order_course_id")
    private Long orderCourseId;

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

    @Column(name = "carried_tuition_fee")
    private Long carriedTuitionFee;

    @Column(name = "carried_extra_fee")
    private Long carriedExtraFee;

    @Column(name = "protocol_code")
    private String protocolCode;

    @Column(name = "data_type")
    private Integer dataType;

    @Column(name = "course_end_date")
    private Date courseEndDate;

    @Column(name = "rule_type")
    private Integer ruleType;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "business_data_time")
    private Date businessDataTime;

    private String remark;

    @Transient
    private String studentName;

    @Column(name = "is_current")
    private Integer isCurrent;
}
