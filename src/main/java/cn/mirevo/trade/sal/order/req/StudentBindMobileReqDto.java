/*
 * Carries a mobile number and the verification code sent to it; validateParams rejects either one
 * when blank, checking the mobile first.
 */
package cn.mirevo.trade.sal.order.req;

import com.google.common.base.Preconditions;
import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * 学员绑定手机号
 */
@Data
public class StudentBindMobileReqDto {

    private String mobile;

    private String verifyCode;

    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(mobile), "手机号不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(verifyCode), "验证码不能为空");
    }
}
