/*
 * Holds the inputs for judging a protocol rule against an exam result.
 */
package cn.mirevo.trade.sal.order.dto;

import lombok.Data;

import java.util.Date;

/**
 * 成绩判定规则的入参
 */
@Data
public class ExamScoreDto {

    private String corpId;

    /**
     * 是否通过考试（面试类产品即是否入职）
     */
    private Boolean examPass;

    private String productTypeCode;

    /**
     * 正在判定的协议规则id
     */
    private Long judgingProtocolRuleId;

    private String protocolCode;

    private Long protocolProductId;

    private Long protocolOrderId;

    private Date protocolOrderCreateTime;

    /**
     * isPassed and isHired read the same flag, and a null examPass counts as false for both.
     */
    public boolean isPassed() {
        return Boolean.TRUE.equals(examPass);
    }

    public boolean isHired() {
        return Boolean.TRUE.equals(examPass);
    }
}
