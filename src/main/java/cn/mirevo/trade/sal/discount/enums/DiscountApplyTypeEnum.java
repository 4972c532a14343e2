/*
 * Lists the four kinds of target a discount can apply to, each with an integer code and a label,
 * and maps codes back to constants through a lookup filled once when the enum class loads.
 */
package cn.mirevo.trade.sal.discount.enums;

import java.util.HashMap;
import java.util.Map;

public enum DiscountApplyTypeEnum {
    BRANCH_SCHOOL(1, "分校"),
    PRODUCT(2, "产品"),
    COURSE(3, "课程"),
    PRODUCT_SPEC(4, "产品规格");

    private int value;
    private String desc;

    private static final Map<Integer, DiscountApplyTypeEnum> cache;

    static {
        cache = new HashMap<>();
        for (DiscountApplyTypeEnum item : DiscountApplyTypeEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    DiscountApplyTypeEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Returns null for a code that matches none of the constants.
     */
    public static DiscountApplyTypeEnum get(int value) {
        return cache.get(value);
    }
}
