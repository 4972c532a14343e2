/*
 * Discount effectiveness status codes 1 to 3, indexed in cache by code at class initialisation so
 * get maps an int to its constant.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum DiscountStatusEnum implements EnumService {
    INEFFECTIVE(1, "未生效"),
    ON_EFFECTIVE(2, "生效中"),
    LOST_EFFECTIVENESS(3, "已失效");

    private int value;
    private String name;
    private static final Map<Integer, DiscountStatusEnum> cache = new HashMap<>();

    static {
        for (DiscountStatusEnum item : DiscountStatusEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    DiscountStatusEnum(int value, String name) {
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
     * Codes such as 0 or 4 are absent and give null.
     */
    public static DiscountStatusEnum get(int value) {
        return cache.get(value);
    }
}
