/*
 * One stage of a class feedback draft, with its stage name, a subject id and that stage's subject
 * entries.
 */
package cn.mirevo.trade.sal.teaching.feedback.dto.resp;

import lombok.Data;

import java.util.List;

@Data
public class ClassFeedbackDraftRespDto {

    /**
     * 具体科目id
     */
    private Long subjectUnitSubjectId;

    /**
     * 阶段名称
     */
    private String stageName;

    /**
     * 阶段内具体科目
     */
    private List<ClassFeedbackDraftSubjectRespDto> classFeedbackSubjectDtoList;
}
