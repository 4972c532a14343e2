/*
 * Maps the integer codes 1 and 2 to the two kinds of fee that are carried over, tuition and extra
 * fees, and looks up a kind by its code through a map that is filled once when the enum loads.
 */
package cn.mirevo.trade.sal.finance.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * @desc: 结转费用类型枚举
 */

public enum CarryAmountTypeEnum {
    /**
     * 学费
     */
    TUITION_FEE(1, "学费"),
    /**
     * 杂费
     */
    EXTRA_FEE(2, "杂费");


    private final int id;
    private final String name;
    /**
     * Keyed by getValue(), so get returns null for any code other than 1 or 2.
     */
    private static final Map<Integer, CarryAmountTypeEnum> CACHE;

    static {
        CACHE = new HashMap<>(2);
        for (CarryAmountTypeEnum item : values()) {
            CACHE.put(item.getValue(), item);
        }
    }

    CarryAmountTypeEnum(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getValue() {
        return id;
    }

    public String getDesc() {
        return name;
    }

    public static CarryAmountTypeEnum get(int status) {
        return CACHE.get(status);
    }
}
