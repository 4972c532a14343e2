package cn.mirevo.trade.common.constants;

import cn.mirevo.trade.common.enums.PaymentStatusEnum;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * 业务常量
 */
public class Conf {

    /**
     * 审批通过但尚未打款完成的退差价单打款状态（存在时不能退款）
     */
    public static final Set<Integer> CAN_NOT_REFUND_PRICE_SPREAD_PAYMENT_STATUS = ImmutableSet.of(
        PaymentStatusEnum.WAIT_PAYMENT.getValue(), PaymentStatusEnum.ON_PAYMENT.getValue(),
        PaymentStatusEnum.FAILED.getValue());

    /**
     * 废除合同模板的文本域名称（与 OrderContractServiceImpl.buildAbandonContractParams 中一致）
     */
    public static final Set<String> ABANDON_CONTRACT_KEYS = ImmutableSet.of("学员名字", "联系电话", "身份证号", "原合同签订时间",
        "原合同编号", "解除原因", "本合同签订时间");

    /**
     * 使用独立支付配置（BizUnitPaySetting）的项目编码；仓库中未给出具体编码
     */
    public static final Set<String> GE_XIAN_BIZ_UNIT_CODE = ImmutableSet.of();
}
