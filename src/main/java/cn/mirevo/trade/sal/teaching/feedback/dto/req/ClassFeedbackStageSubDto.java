/*
 * A Lombok data holder with no checks of its own. It joins a stage's name with its feedback and
 * approval status, plus the subject entries, texts and image holder that the modify request also
 * carries.
 */
package cn.mirevo.trade.sal.teaching.feedback.dto.req;

import java.util.List;

import lombok.Data;

@Data
public class ClassFeedbackStageSubDto {
    private Long subjectUnitStageId;
    /**
     * 阶段名称
     */
    private String stageName;
    /**
     * 是否有反馈
     */
    private Integer isFeedback;

    /**
     * 审核状态
     */
    private Integer approveStatus;
    /**
     * 审核状态描述
     */
    private String approveStatusDesc;

    private List<ClassFeedbackSubjectSubDto> classFeedbackSubjectSubDtoList;
    private String quitReason;
    private String advice;
    private String remark;

    private ClassFeedbackImageDto classFeedbackImageDto;
}
