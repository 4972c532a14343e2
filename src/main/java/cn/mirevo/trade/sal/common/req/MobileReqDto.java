/*
 * Request holding one mobile number; validateParams throws Guava's IllegalArgumentException when
 * the number is null, empty or only whitespace.
 */
package cn.mirevo.trade.sal.common.req;

import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;

@Data
public class MobileReqDto {

    /**
     * 手机号
     */
    private String mobile;

    /**
     * 参数校验
     */
    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(mobile), "手机号不能为空");
    }
}
