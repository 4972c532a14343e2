/*
 * Describes one stage of a class's feedback.
 */
package cn.mirevo.trade.sal.teaching.feedback.dto.req;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 班级反馈的阶段信息
 */
@Data
public class ClassFeedbackStageDto {
    private Long subjectUnitStageId;
    private List<ClassFeedbackSubjectDto> classFeedbackSubjectDtoList;

    /**
     * 是否有草稿标记
     */
    private boolean isDraft;

    /**
     * The stage id and subject list are checked first. isDraft is only ever set to true here and
     * never cleared, so a flag that is already true stays true even when no subject is a draft.
     * The loop stops at the first draft subject.
     */
    public void validate() {
        Preconditions.checkArgument(this.subjectUnitStageId != null, "科目阶段id不能为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(this.classFeedbackSubjectDtoList), "反馈科目列表不能为空");
        for (ClassFeedbackSubjectDto subjectDto : classFeedbackSubjectDtoList) {
            if(subjectDto.isDraft()){
                this.isDraft = true;
                break;
            }
        }
    }
}
