/*
 * Defines receipt issuance state, 0 for not issued and 1 for issued, with a lookup map by code
 * filled when the enum loads.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum ReceiptStatusEnum implements EnumService {
    /**
     * The constant names use mixed case, so name() and valueOf match Not_issued and Issued exactly
     * as spelled.
     */
    Not_issued(0, "未开具"),
    Issued(1, "已开具");

    private int value;
    private String desc;

    ReceiptStatusEnum(int value, String desc) {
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

    private static final Map<Integer, ReceiptStatusEnum> cache;

    static {
        cache = new HashMap<>();
        for (ReceiptStatusEnum item : values()) {
            cache.put(item.getValue(), item);
        }
    }

    /**
     * Any code other than 0 or 1 returns null.
     */
    public static ReceiptStatusEnum get(int value) {
        return cache.get(value);
    }
}
