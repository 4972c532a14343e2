/*
 * Request carrying a mobile number and a picture captcha, both required to be non-blank.
 */
package cn.mirevo.trade.sal.order.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class VerfiyCodeReqDto {

    private String mobile;

    private String kaptcha;

    public void validateParams(){
        // Mobile is checked before the captcha, and the first blank value throws
        // IllegalArgumentException.
        Preconditions.checkArgument(StringUtils.isNotBlank(mobile), "手机号不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(kaptcha), "图形验证码不能为空");
    }
}
