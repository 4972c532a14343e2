/*
 * Maps one row of class_stage_subject as a Lombok @Data bean. Within a class and subject unit
 * stage, it holds one subject unit subject with its teacher, dates, teaching hours and head
 * counts, plus its own approval status.
 */
package cn.mirevo.trade.dal.teaching.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "class_stage_subject")
public class ClassStageSubject {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "approve_status")
    private Integer approveStatus;

    @Column(name = "class_id")
    private Long classId;

    @Column(name = "subject_unit_stage_id")
    private Long subjectUnitStageId;

    @Column(name = "subject_unit_subject_id")
    private Long subjectUnitSubjectId;

    @Column(name = "teacher_id")
    private Long teacherId;

    @Column(name = "teacher_type")
    private Integer teacherType;

    @Column(name = "start_date")
    private Date startDate;

    @Column(name = "end_date")
    private Date endDate;

    /**
     * A Float, so half hours are kept exactly but most decimal fractions such as 0.1 are rounded.
     */
    @Column(name = "teaching_hours")
    private Float teachingHours;

    /**
     * A String, unlike the Float averages in ClassChargeManFeedback, so it must be parsed before
     * any arithmetic.
     */
    @Column(name = "avg_score")
    private String avgScore;

    /**
     * A String here, while Classroom.id is a Long.
     */
    @Column(name = "classroom_id")
    private String classroomId;

    /**
     * countBefore, quitCount, realCount and researchCount are stored as given; no field is derived
     * from another.
     */
    @Column(name = "count_before")
    private Integer countBefore;

    @Column(name = "quit_count")
    private Integer quitCount;

    @Column(name = "real_count")
    private Integer realCount;

    @Column(name = "research_count")
    private Integer researchCount;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "corp_id")
    private String corpId;

    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_by")
    private Long updateBy;

    @Column(name = "update_time")
    private Date updateTime;
}
