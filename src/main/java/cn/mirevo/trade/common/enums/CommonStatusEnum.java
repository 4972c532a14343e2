/*
 * Generic on/off status where DISABLED is 0 and ENABLED is 1; the static block indexes both by
 * code for get.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum CommonStatusEnum implements EnumService {
    DISABLED(0, "禁用"),
    ENABLED(1, "启用");

    private int value;
    private String name;
    private static final Map<Integer, CommonStatusEnum> cache = new HashMap<>();

    static {
        for (CommonStatusEnum item : CommonStatusEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    CommonStatusEnum(int value, String name) {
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
     * Codes other than 0 and 1 return null; the numbering differs from EnableEnum, whose codes are
     * 1 and 2.
     */
    public static CommonStatusEnum get(int value) {
        return cache.get(value);
    }
}
