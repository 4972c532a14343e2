/*
 * Maps subject_unit_subject, which places one subject under a SubjectUnit and one of its
 * SubjectUnitStage rows. This completes the chain from unit to stage to subject, and each row
 * carries its own class hours, days, nights and sort key.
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
@Table(name = "subject_unit_subject")
public class SubjectUnitSubject {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "subject_unit_id")
    private Long subjectUnitId;

    /**
     * The stage id is stored next to the unit id, so a unit's subjects can be read without joining
     * subject_unit_stage. Any writer has to keep the two consistent.
     */
    @Column(name = "subject_unit_stage_id")
    private Long subjectUnitStageId;

    @Column(name = "subject_id")
    private Long subjectId;

    @Column(name = "remark")
    private String remark;

    @Column(name = "class_hour")
    private Float classHour;

    @Column(name = "days")
    private Float days;

    @Column(name = "nights")
    private Float nights;

    @Column(name = "sort")
    private Integer sort;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "corp_id")
    private String corpId;

    /**
     * Logical-deletion flag, so removed subjects stay in the table and live reads must filter them
     * out.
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
