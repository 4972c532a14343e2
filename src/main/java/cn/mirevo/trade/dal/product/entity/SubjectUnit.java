/*
 * Maps subject_unit, a priced teaching unit identified by num and classified by business-unit,
 * exam-type and product-type codes. SubjectUnitStage rows point back to it through
 * subject_unit_id, and SubjectUnitSubject rows point to both the unit and a stage. Each level
 * carries its own hours, days and nights.
 */
package cn.mirevo.trade.dal.product.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "subject_unit")
public class SubjectUnit {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "num")
    private String num;

    @Column(name = "biz_unit_code")
    private String bizUnitCode;

    @Column(name = "exam_type_code")
    private String examTypeCode;

    @Column(name = "product_type_code")
    private String productTypeCode;

    /**
     * Fees are whole-number Long values, so any fractional currency must already be scaled to an
     * integer unit before it is stored.
     */
    @Column(name = "tuition_fee")
    private Long tuitionFee;

    @Column(name = "extra_fee")
    private Long extraFee;

    @Column(name = "is_stay")
    private Integer isStay;

    @Column(name = "stay_fee")
    private Long stayFee;

    @Column(name = "remark")
    private String remark;

    /**
     * Stored as free text, not as a date, so comparing periods means comparing strings.
     */
    @Column(name = "exam_period")
    private String examPeriod;

    @Column(name = "subject_unit_name")
    private String subjectUnitName;

    @Column(name = "class_hour")
    private Float classHour;

    @Column(name = "days")
    private Float days;

    @Column(name = "nights")
    private Float nights;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "corp_id")
    private String corpId;

    /**
     * Marks a logical deletion: the row stays in the table, so reads meant for live units have to
     * filter on this column.
     */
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
