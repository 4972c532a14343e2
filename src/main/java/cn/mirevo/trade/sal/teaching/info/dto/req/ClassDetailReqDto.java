/*
 * Carries the class code for a class-detail request; validate() rejects a null, empty or
 * whitespace-only code with IllegalArgumentException.
 */
package cn.mirevo.trade.sal.teaching.info.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 班级详情 ReqDto
 */
@Data
public class ClassDetailReqDto {

    /**
     * 班级编码，required
     */
    private String classCode;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(classCode), "班级编码不能为空");
    }

}
