/*
 * Response row for one approval flow template configuration: its type, name, external template id
 * and payment-apply flag.
 */
package cn.mirevo.trade.sal.common.resp;

import lombok.Data;

@Data
public class FlowTemplateConfigRespDto {

    private Long id;

    /**
     * 模板类型
     */
    private Integer templateType;

    /**
     * 模板名称
     */
    private String templateName;

    /**
     * 企业微信审批模板id
     */
    private String templateId;

    /**
     * 是否付款申请
     */
    private Integer isPayApply;
}
