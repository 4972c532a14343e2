/*
 * Carries the class code for submitting a class's feedback; validate rejects a null, empty or
 * whitespace-only code.
 */
package cn.mirevo.trade.sal.teaching.feedback.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 提交班级反馈 请求参数
 */
@Data
public class ClassFeedbackSubmitReqDto {
    /**
     * 班级编码
     */
    private String classCode;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(classCode), "班级编码不能为空");
    }
}
