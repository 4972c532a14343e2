/*
 * Marks whether a staff member is an administrator (1) or a normal employee (2), with a
 * code-to-constant lookup built once when the class initializes.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 是否管理员
 */
public enum SystemRoleEnum implements EnumService {

    ADMIN_USER(1,"管理员"),
    NORMAL(2, "普通员工");

    private int value;
    private String name;

    SystemRoleEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return name;
    }

    private static final Map<Integer, SystemRoleEnum> cache = new HashMap<>();

    static {
        for (SystemRoleEnum item : SystemRoleEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    /**
     * Codes other than 1 and 2 give null, so a missing role is not treated as NORMAL.
     */
    public static SystemRoleEnum get(int value) {
        return cache.get(value);
    }
}
