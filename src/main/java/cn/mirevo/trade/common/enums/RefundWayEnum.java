/*
 * Enumerates the two refund ways, coded 1 and 2, and resolves a stored code back to its constant
 * through a map filled once when the class initializes.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * @Title: RefundWayEnum
 */
public enum  RefundWayEnum implements EnumService {

    REFUND_THE_SAME_WAY(1, "退转一体"),
    TRANSFER(2, "转账"),
    ;

    private int value;
    private String desc;

    RefundWayEnum(int value, String desc) {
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

    private final static Map<Integer, RefundWayEnum> cache = new HashMap<>();
    static {
        for (RefundWayEnum item : RefundWayEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    /**
     * Any code other than 1 or 2, including 0, yields null.
     */
    public static RefundWayEnum get(int value) {
        return cache.get(value);
    }

}
