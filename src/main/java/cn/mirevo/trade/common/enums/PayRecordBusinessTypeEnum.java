/*
 * Defines payment-record business types, each with an integer code, a short mark string and a
 * label, indexed by code in a static map. It does not implement EnumService, so getValue and
 * getDesc here are plain methods, not overrides.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum PayRecordBusinessTypeEnum {
    ORDER(1, "o_", "订单"),
    ORDER_FOR_DISCOUNT(2, "ofd_", "订单优惠"),
    ADJUST_PAY(3, "ap_", "调账收款"),
    ;
    private int value;
    /**
     * Each mark is a lowercase string ending in an underscore, for example "o_" for ORDER.
     */
    private String mark;
    private String desc;

    PayRecordBusinessTypeEnum(int value, String mark, String desc) {
        this.value = value;
        this.mark = mark;
        this.desc = desc;
    }

    private static final Map<Integer, PayRecordBusinessTypeEnum> cache;

    static {
        cache = new HashMap<>();
        for (PayRecordBusinessTypeEnum item : PayRecordBusinessTypeEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    /**
     * The parameter is named status, but it receives the business-type code; codes 1–3 match and
     * anything else returns null.
     */
    public static PayRecordBusinessTypeEnum get(int status) {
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
