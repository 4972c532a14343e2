/*
 * Defines refund and payout business types, each with an integer code, an uppercase mark string
 * and a label, indexed by code in a static map. Like PayRecordBusinessTypeEnum, it does not
 * implement EnumService, so its getters are not overrides.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum RefundPaymentBusinessTypeEnum {
    ORDER_REFUND(1, "OR_", "订单退款单"),
    ORDER_FOR_DISCOUNT_REFUND(2, "OFDR_", "订单优惠退款单"),
    PRICE_SPREAD(3, "PS_", "退差价单"),
    ADJUST_REFUND(4, "AR_", "调账退款"),
    APPROVAL(5, "AP_", "报销"),
    ;
    private int value;
    /**
     * Each mark is an uppercase string ending in an underscore, for example "OR_" for
     * ORDER_REFUND.
     */
    private String mark;
    private String desc;

    RefundPaymentBusinessTypeEnum(int value, String mark, String desc) {
        this.value = value;
        this.mark = mark;
        this.desc = desc;
    }

    private static final Map<Integer, RefundPaymentBusinessTypeEnum> cache;

    static {
        cache = new HashMap<>();
        for (RefundPaymentBusinessTypeEnum item : RefundPaymentBusinessTypeEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    /**
     * The parameter is named status, but it receives a business-type code; codes 1–5 resolve and
     * any other returns null.
     */
    public static RefundPaymentBusinessTypeEnum get(int status) {
        return cache.get(status);
    }

    public int getValue() {
        return value;
    }

    public String getMark() {
        return mark;
    }

    public String getDesc() {
        return desc;
    }
}
