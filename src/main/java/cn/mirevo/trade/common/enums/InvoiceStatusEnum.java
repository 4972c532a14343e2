/*
 * Defines invoice state codes 0 to 2 with labels, indexed by code in a static map that is filled
 * once during class initialization.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum InvoiceStatusEnum implements EnumService {
    /**
     * Code 0 is a real state, so get(0) returns NO_INVOICE rather than null.
     */
    NO_INVOICE(0, "未开票"),
    HAS_INVOICE(1, "已开票"),
    RED_DASHED(2, "已红冲"),;

    private int value;
    private String desc;

    InvoiceStatusEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    private static final Map<Integer, InvoiceStatusEnum> cache;

    static {
        cache = new HashMap<>();
        for (InvoiceStatusEnum item : values()) {
            cache.put(item.getValue(), item);
        }
    }

    /**
     * Codes outside 0–2 return null.
     */
    public static InvoiceStatusEnum get(int value) {
        return cache.get(value);
    }
}
