/*
 * Defines payment state codes 1 to 5 with labels, plus a static lookup by code that is filled
 * during class initialization.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum PayStatusEnum implements EnumService {
    UN_PAY(1, "未支付"),
    PAYING(2, "支付中"),
    PAID(3, "已支付"),
    PART_PAID(4, "部分支付"),
    CANCELED(5, "已取消"),
    ;

    private int value;
    private String desc;

    PayStatusEnum(int value, String desc) {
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
     * values() returns constants in declaration order, so the static block inserts codes 1 through
     * 5 with no collisions.
     */
    private static final Map<Integer, PayStatusEnum> cache;

    static {
        cache = new HashMap<>();
        for (PayStatusEnum item : values()) {
            cache.put(item.getValue(), item);
        }
    }

    /**
     * Returns null for 0, for negative codes, or for codes above 5.
     */
    public static PayStatusEnum get(int value) {
        return cache.get(value);
    }
}
