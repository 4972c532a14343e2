/*
 * Maps one row of class_charge_man_feedback, an approvable feedback record for a class, as a
 * Lombok @Data bean. The row refers to its class both by classId and by classCode.
 * ClassChargeManFeedbackMapper reads it by corpId plus approveNo or by bizId plus classCode, and
 * changes approveStatus by corpId plus approveNo.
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
@Table(name = "class_charge_man_feedback")
public class ClassChargeManFeedback {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "approve_status")
    private Integer approveStatus;

    @Column(name = "class_id")
    private Long classId;

    @Column(name = "approve_no")
    private String approveNo;

    @Column(name = "approve_desc")
    private String approveDesc;

    @Column(name = "class_info_id")
    private Long classInfoId;

    /**
     * One String column, so several images must share a single value.
     */
    @Column(name = "images")
    private String images;

    @Column(name = "duty")
    private String duty;

    @Column(name = "real_count")
    private Integer realCount;

    @Column(name = "feedback_count")
    private Integer feedbackCount;

    @Column(name = "advice")
    private String advice;

    /**
     * The averages are Float, so they carry binary rounding: a score of 4.7 is stored as the
     * nearest float value, not exactly 4.7.
     */
    @Column(name = "jw_avg_score")
    private Float jwAvgScore;

    @Column(name = "dx_avg_score")
    private Float dxAvgScore;

    @Column(name = "remark")
    private String remark;

    @Column(name = "class_code")
    private String classCode;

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
