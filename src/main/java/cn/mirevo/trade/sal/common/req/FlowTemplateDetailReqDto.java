/*
 * Request naming a template type, with a null check.
 */
package cn.mirevo.trade.sal.common.req;

import com.google.common.base.Preconditions;

import lombok.Data;

@Data
public class FlowTemplateDetailReqDto {

    /**
     * 模板类型
     */
    private Integer templateType;

    public void validate() {
        // Throws IllegalArgumentException on null; any other integer passes unchecked.
        Preconditions.checkArgument(templateType != null, "模板类型不能为空");
    }
}
