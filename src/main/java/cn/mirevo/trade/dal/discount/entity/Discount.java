/*
 * Maps the discount table. A discount has a type and way, an amount, a business unit and exam
 * type, conditions, an optional mobile and student, a validity window, stock and sale counts,
 * status and approval fields, plus audit columns and an isDeleted flag.
 */
package cn.mirevo.trade.dal.discount.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "discount")
public class Discount {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "corp_id")
    private String corpId;

    /**
     * pid is a Long referring to a row by id.
     */
    @Column(name = "pid")
    private Long pid;

    @Column(name = "discount_no")
    private String discountNo;

    @Column(name = "name")
    private String name;

    @Column(name = "type")
    private Integer type;

    @Column(name = "way")
    private Integer way;

    /**
     * amount is a Long and is used with way. This class does not fix its unit.
     */
    @Column(name = "amount")
    private Long amount;

    @Column(name = "biz_unit_code")
    private String bizUnitCode;

    @Column(name = "exam_type_code")
    private String examTypeCode;

    @Column(name = "apply_all_course")
    private Integer applyAllCourse;

    /**
     * The condition is kept as one String column.
     */
    @Column(name = "discount_condition")
    private String discountCondition;

    @Column(name = "mobile")
    private String mobile;

    @Column(name = "student_name")
    private String studentName;

    /**
     * The validity window has two separate nullable dates. The class does not enforce that the
     * start comes before the end.
     */
    @Column(name = "validate_date_start")
    private Date validateDateStart;

    @Column(name = "validate_date_end")
    private Date validateDateEnd;

    /**
     * stock and saleCount are separate Integer columns. Nothing in this class links the two.
     */
    @Column(name = "stock")
    private Integer stock;

    @Column(name = "sale_count")
    private Integer saleCount;

    @Column(name = "status")
    private Integer status;

    @Column(name = "is_enabled")
    private Integer isEnabled;

    @Column(name = "approve_no")
    private String approveNo;

    /**
     * approveStatus goes with approveNo. Both can be null.
     */
    @Column(name = "approve_status")
    private Integer approveStatus;

    @Column(name = "attachment_url")
    private String attachmentUrl;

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
     * An Integer flag rather than a boolean, so queries must compare against the stored values.
     */
    @Column(name = "is_deleted")
    private Integer isDeleted;
}
