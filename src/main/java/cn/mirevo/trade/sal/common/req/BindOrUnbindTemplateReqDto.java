/*
 * Request naming a protocol code and a template to bind or unbind.
 */
package cn.mirevo.trade.sal.common.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class BindOrUnbindTemplateReqDto {
    private String protocolCode;
    private String templateId;

    /**
     * Rejects a blank protocol code. A blank or null template id becomes an empty string, so later
     * code never sees null.
     */
    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(protocolCode), "请求参数不合法");
        if (StringUtils.isBlank(templateId)) {
            templateId = "";
        }
    }
}
