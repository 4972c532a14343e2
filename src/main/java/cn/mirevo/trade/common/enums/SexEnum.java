/*
 * Encodes sex as 0 unknown, 1 male, 2 female and resolves a stored code to its constant via a map
 * filled at class initialization.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 性别
 */
public enum  SexEnum implements EnumService{

    UNKNOWN(0, "未知"),
    MALE(1, "男"),
    FEMALE(2, "女");

    private int id;
    private String name;

    SexEnum(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int getValue() {
        return id;
    }

    @Override
    public String getDesc() {
        return name;
    }

    private final static Map<Integer, SexEnum> cache = new HashMap<>(2);
    static {
        for (SexEnum item : SexEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    /**
     * An unmapped code returns null rather than UNKNOWN, so get(3) is null, not the 0 constant.
     */
    public static SexEnum get(int status) {
        return cache.get(status);
    }
}
