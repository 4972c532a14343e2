/*
 * Holds one class feedback list row and extends ClassFeedbackSubjectDto. Because of callSuper =
 * false, the Lombok-generated equals and hashCode compare only the fields declared here and ignore
 * the inherited ones.
 */
package cn.mirevo.trade.sal.teaching.feedback.dto.resp;

import cn.mirevo.trade.sal.teaching.feedback.dto.req.ClassFeedbackSubjectDto;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Date;

/**
 * 课堂反馈列表Dto
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class ClassFeedbackListRespDto extends ClassFeedbackSubjectDto {

    private String classCode;

    private String className;

    private String projectName;

    private String openBranchSchoolName;

    /**
     * Numeric stage identifier, shown alongside its stage name below.
     */
    private Long subjectUnitStageId;

    private String stageName;

    private String subjectName;

    private String teacherName;

    private String teacherTypeDesc;

    /**
     * 反馈人
     */
    private String updaterName;

    /**
     * 反馈时间
     */
    private Date updateTime;

    private String classroomName;

    /**
     * 反馈状态
     */
    private Integer approveStatus;

    /**
     * 反馈状态描述
     */
    private String approveStatusDesc;
}
