/*
 * Maps code 0 to correct data and code 1 to red-dashed (reversing) data for carry-over records,
 * with a code lookup backed by a map that is built when the class loads.
 */
package cn.mirevo.trade.sal.finance.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * @desc: 结转数据类型枚举
 *
 */

public enum CarryDataTypeEnum {
    /**
     * 正确数据
     */
    CORRECT(0, "正确数据"),
    /**
     * 红冲数据
     */
    RED_DASHED(1, "红冲数据");


    private final int id;
    private final String name;
    private static final Map<Integer, CarryDataTypeEnum> CACHE;

    static {
        CACHE = new HashMap<>(2);
        for (CarryDataTypeEnum item : values()) {
            CACHE.put(item.getValue(), item);
        }
    }

    CarryDataTypeEnum(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getValue() {
        return id;
    }

    public String getDesc() {
        return name;
    }

    public static CarryDataTypeEnum get(int status) {
        // Returns null for any code that is not in the map, for example get(2).
        return CACHE.get(status);
    }
}
