/*
 * Carry-over status codes 1 to 3 with labels, indexed by code in a static block so get resolves an
 * int to its constant.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum CarryStatusEnum implements EnumService {
    NOT_CARRY(1, "未结转"),
    CARRIED_EXTRA_FEE(2, "已结转杂费"),
    CARRIED_OVER(3, "已结转完");

    private final int value;

    private final String desc;

    /**
     * Written only during class initialisation and read afterwards; a duplicate code would
     * silently overwrite the earlier entry.
     */
    private static final Map<Integer, CarryStatusEnum> CACHE = new HashMap<>();

    static {
        for (CarryStatusEnum item : CarryStatusEnum.values()) {
            CACHE.put(item.getValue(), item);
        }
    }

    CarryStatusEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    @Override
    public int getValue() {
        return this.value;
    }

    @Override
    public String getDesc() {
        return this.desc;
    }

    public static CarryStatusEnum get(int value) {
        return CACHE.get(value);
    }
}
