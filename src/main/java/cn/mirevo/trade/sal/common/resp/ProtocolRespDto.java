/*
 * Response row for one protocol in a corporation's list, assembled by ProtocolServiceImpl.list
 * from the corporation's copy and the global protocol table.
 */
package cn.mirevo.trade.sal.common.resp;

import lombok.Data;

@Data
public class ProtocolRespDto {

    /**
     * 协议编码
     */
    private String protocolCode;

    /**
     * 协议名称
     */
    private String name;

    /**
     * 适用的产品类型编码
     */
    private String productTypeCode;

    /**
     * 绑定的电子合同模板id
     */
    private String templateId;

    /**
     * 是否有协议规则
     */
    private Boolean hasRule;
}
