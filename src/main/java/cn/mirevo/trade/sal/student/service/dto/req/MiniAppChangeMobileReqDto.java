/*
 * Holds the old and new mobile numbers and the SMS code for each, submitted for a mobile change;
 * validateParams throws IllegalArgumentException if any of the four is null, empty or whitespace.
 */
package cn.mirevo.trade.sal.student.service.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class MiniAppChangeMobileReqDto {
    private String fromMobile;
    
    private String toMobile;
    
    private String verifyFormCode;
    
    private String verifyToCode;
    
    /**
     * 校验所有字段均不为空
     */
    public void validateParams() {
        // Checks run in field order, so only the first blank field is reported.
        Preconditions.checkArgument(StringUtils.isNotBlank(this.fromMobile), "原手机号不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(this.toMobile), "新手机号不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(this.verifyFormCode), "原手机号验证码不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(this.verifyToCode), "新手机号验证码不能为空");
    }
}
