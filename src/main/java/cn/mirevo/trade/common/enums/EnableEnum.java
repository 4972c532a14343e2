/*
 * Availability codes where ENABLE is 1 and UN_ENABLE is 2, indexed by code in cache for lookup by
 * get.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum EnableEnum implements EnumService {
    ENABLE(1, "可用"),
    UN_ENABLE(2, "不可用");

    private int value;
    private String desc;
    private static final Map<Integer, EnableEnum> cache = new HashMap<>();

    static {
        for (EnableEnum item : EnableEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    EnableEnum(int value, String desc) {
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
     * Code 0 returns null here, unlike CommonStatusEnum where 0 is DISABLED.
     */
    public static EnableEnum get(int value) {
        return cache.get(value);
    }
}
