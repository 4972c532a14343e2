/*
 * Response row for one protocol rule. ProtocolServiceImpl.ruleDetail fills it by copying
 * same-named properties from ProtocolRule, so field names must match that entity.
 */
package cn.mirevo.trade.sal.common.resp;

import lombok.Data;

@Data
public class ProtocolRuleRespDto {

    private Long id;

    /**
     * 协议编码
     */
    private String protocolCode;

    /**
     * 来源规则id
     */
    private Long fromRuleId;

    /**
     * 规则描述
     */
    private String ruleDescription;

    /**
     * 特殊标记
     */
    private String specialMark;

    /**
     * 判断函数
     */
    private String judgeFunction;

    /**
     * 判断顺序
     */
    private Integer judgeSort;

    /**
     * 动作
     */
    private String action;

    /**
     * 动作参数
     */
    private String actionParam;

    /**
     * 前端参数
     */
    private String frontParam;
}
