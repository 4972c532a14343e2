/*
 * Defines a student's class-membership states, coded 1 to 4 with labels, and a static index from
 * code to constant.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum OnClassStatusEnum implements EnumService {
    NOT_IN_CLASS(1, "未入班"),
    IN_CLASS(2, "在班"),
    TRANSFER_CLASS(3, "已转班"),
    QUIT_CLASS(4, "已出班"),;

    private int value;
    private String desc;

    OnClassStatusEnum(int value, String desc) {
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
     * Filled from values() in the static block; the codes are unique, so each of the four
     * constants gets its own entry.
     */
    private static final Map<Integer, OnClassStatusEnum> cache;

    static {
        cache = new HashMap<>();
        for (OnClassStatusEnum item : values()) {
            cache.put(item.getValue(), item);
        }
    }

    /**
     * Returns null for codes outside 1–4, including 0.
     */
    public static OnClassStatusEnum get(int value) {
        return cache.get(value);
    }
}
