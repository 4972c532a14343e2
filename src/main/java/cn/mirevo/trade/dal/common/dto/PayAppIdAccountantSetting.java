package cn.mirevo.trade.dal.common.dto;

import java.util.Set;

import lombok.Data;

/**
 * 支付账号下的会计科目
 */
@Data
public class PayAppIdAccountantSetting {
    /**
     * 账号appId
     */
    private String appId;
    /**
     * 科目id
     */
    private Set<String> accountant;
}
