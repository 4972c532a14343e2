/*
 * Request carrying a template type and template id, with a check that the type is known.
 */
package cn.mirevo.trade.sal.common.req;

import cn.mirevo.trade.common.enums.FlowTemplateTypeEnum;

import com.google.common.base.Preconditions;

import lombok.Data;

@Data
public class FlowTemplateConfigReqDto {

    /**
     * 模板类型
     */
    private Integer templateType;

    /**
     * 企业微信审批模板id，为空表示清除
     */
    private String templateId;

    /**
     * 参数校验
     */
    public void validateParams() {
        // Null is tested first so the enum lookup is never called with null; either failure throws
        // IllegalArgumentException.
        Preconditions.checkArgument(templateType != null && FlowTemplateTypeEnum.get(templateType) != null, "模板类型不合法");
    }
}
