/*
 * Defines course refund and transfer states coded 1 to 5, where 1 is the normal state with no
 * refund or transfer, plus a static lookup from code to constant.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum RefundStatusEnum implements EnumService {
    NONE(1, "正常"),
    TRANSFERRING(2, "转课中"),
    TRANSFERRED(3, "已转课"),
    REFUNDING(4, "退费中"),
    REFUNDED(5, "已退费"),
    ;

    private int value;
    private String desc;

    RefundStatusEnum(int value, String desc) {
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

    /**
     * Filled once in the static block; each of the five codes maps to exactly one constant.
     */
    private static final Map<Integer, RefundStatusEnum> cache;

    static {
        cache = new HashMap<>();
        for (RefundStatusEnum item : values()) {
            cache.put(item.getValue(), item);
        }
    }

    /**
     * Codes outside 1–5 return null, so callers must check before using the result.
     */
    public static RefundStatusEnum get(int value) {
        return cache.get(value);
    }
}
