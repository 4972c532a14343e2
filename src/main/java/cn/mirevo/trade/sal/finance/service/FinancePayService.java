package cn.mirevo.trade.sal.finance.service;

/**
 * @desc: 财务相关用到的公共配置
 *
 */

public interface FinancePayService {
    /**
     * 获取当前商户配置的打款渠道类型
     * @return 支付渠道类型
     */
    Integer getPayTransChannelType();


}
