/*
 * Holds a request to modify one class stage's feedback and checks it in place. validate throws
 * IllegalArgumentException at the first failed rule and runs each subject entry's own validate. It
 * also turns a blank quit reason or blank advice into an empty string.
 */
package cn.mirevo.trade.sal.teaching.feedback.dto.req;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class ClassFeedbackModReqDto {
    private String classCode;
    private Long subjectUnitStageId;
    private List<ClassFeedbackSubjectSubDto> classFeedbackSubjectSubDtoList;
    private String quitReason;
    private String advice;
    private String remark;
    private ClassFeedbackImageDto classFeedbackImageDto;

    /**
     * Call this before reading quitReason or advice, because it rewrites them. If a subject entry
     * fails, neither field has been normalized yet.
     */
    public void validate(){
        Preconditions.checkArgument(StringUtils.isNotBlank(classCode),"班级编码不能为空");
        Preconditions.checkArgument(subjectUnitStageId != null,"科目阶段id不能为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(classFeedbackSubjectSubDtoList),"反馈科目列表不能为空");

        // This runs only after the list is known to be non-empty. Any entry that fails its own
        // checks aborts the whole request.
        for (ClassFeedbackSubjectSubDto subjectSubDto : classFeedbackSubjectSubDtoList) {
            subjectSubDto.validate();
        }
        // Text of up to 1024 chars passes, and 1025 fails. Null or whitespace becomes "".
        if(StringUtils.isNotBlank(quitReason)){
            Preconditions.checkArgument(quitReason.length() <= 1024,"退班原因不合法");
        }else {
            this.quitReason = "";
        }

        if(StringUtils.isNotBlank(advice)){
            Preconditions.checkArgument(advice.length() <= 1024,"意见与建议不合法");
        }else {
            this.advice = "";
        }

        // Unlike the two fields above, a blank remark is left as given, including null.
        if(StringUtils.isNotBlank(remark)){
            Preconditions.checkArgument(remark.length() <= 1024,"备注不合法");
        }

        // A missing image holder and one with an empty image list fail with the same message.
        Preconditions.checkArgument(this.classFeedbackImageDto != null
                && CollectionUtils.isNotEmpty(this.classFeedbackImageDto.getImages()),"图片上传不能为空");



    }
}
