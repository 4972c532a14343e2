/*
 * Dormitory deposit status codes 1 to 3 with labels, indexed in cache by code during class
 * initialisation for lookup by get.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum DormDepositStatusEnum implements EnumService {

    UNPAID(1, "未交"),
    PAID(2, "已交"),
    REFUNDED(3, "已退"),
    ;

    private final int value;
    private final String desc;

    private static final Map<Integer, DormDepositStatusEnum> cache = new HashMap<>();

    static {
        for (DormDepositStatusEnum item : DormDepositStatusEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    DormDepositStatusEnum(int value, String desc) {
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

    /**
     * Returns null for codes outside 1 to 3; the map is only read after the static block.
     */
    public static DormDepositStatusEnum get(int value) {
        return cache.get(value);
    }
}
