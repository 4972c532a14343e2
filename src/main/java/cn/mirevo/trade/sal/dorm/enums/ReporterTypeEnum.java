/*
 * Maps reporter type codes to enum constants with descriptions: 1 is student, 2 is staff and 3 is
 * cleaner. A static block builds a code-to-constant map once the constants exist.
 */
package cn.mirevo.trade.sal.dorm.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 上报人员类型
 */
public enum ReporterTypeEnum {

    /**
     * 学生
     */
    STUDENT(1, "学生"),

    /**
     * 员工
     */
    STAFF(2, "员工"),

    /**
     * 保洁
     */
    CLEANER(3, "保洁");

    private final int value;

    private final String desc;

    private static final Map<Integer, ReporterTypeEnum> cache;

    static {
        cache = new HashMap<>();
        for (ReporterTypeEnum item : ReporterTypeEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    ReporterTypeEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * Yields null for an unknown code, such as 0.
     */
    public static ReporterTypeEnum get(int value) {
        return cache.get(value);
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
