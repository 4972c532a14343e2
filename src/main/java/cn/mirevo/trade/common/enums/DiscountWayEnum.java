/*
 * Discount-method codes, 1 and 2, registered by code in cache so get can turn a stored int into
 * its constant.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum DiscountWayEnum implements EnumService {
    AMOUNT(1, "直减金额"),
    REBATE(2, "折扣");

    private int value;
    private String name;
    private static final Map<Integer, DiscountWayEnum> cache = new HashMap<>();

    static {
        for (DiscountWayEnum item : DiscountWayEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    DiscountWayEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    @Override
    public int getValue() {
        return this.value;
    }

    @Override
    public String getDesc() {
        return this.name;
    }

    /**
     * Any code other than 1 or 2 returns null; the map is filled only once in the static block.
     */
    public static DiscountWayEnum get(int value) {
        return cache.get(value);
    }
}
