/*
 * Defines where an order came from, coded 0 to 2 with labels, with a lookup map filled once at
 * class initialization.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum OrderTypeEnum implements EnumService {
    NEW_ORDER(0, "新订单"),
    TWO_TRANS_ORDER(1, "二转订单"),
    XIAOBANGBANG_TRANS_ORDER(2, "销帮帮转订单"),
    ;

    /**
     * Code stored per constant and returned by getValue; in this enum it happens to equal each
     * constant's ordinal.
     */
    private int value;
    private String desc;

    OrderTypeEnum(int value, String desc) {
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

    private static final Map<Integer, OrderTypeEnum> cache;

    static {
        cache = new HashMap<>();
        for (OrderTypeEnum item : values()) {
            cache.put(item.getValue(), item);
        }
    }

    /**
     * get(0) returns NEW_ORDER; any code outside 0–2 returns null.
     */
    public static OrderTypeEnum get(int value) {
        return cache.get(value);
    }
}
