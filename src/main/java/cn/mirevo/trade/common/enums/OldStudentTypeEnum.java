/*
 * Defines the kinds of returning student, coded 1 to 3, with a lookup map by code that is built
 * when the enum loads.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 旧学员类型
 *
 */
public enum OldStudentTypeEnum implements EnumService {
    ANY_PAID(1, "任意付费课程老学员"),
    EXAM_PAID(2, "笔试付费课老学员"),
    INTERVIEW_PAID(3, "面试付费课老学员"),
    ;

    private int value;

    private String name;

    /**
     * Declared before the constructor but filled in the static block, which Java runs only after
     * all three constants have been constructed.
     */
    private static final Map<Integer, OldStudentTypeEnum> cache;

    static {
        cache = new HashMap<>();
        for (OldStudentTypeEnum item : OldStudentTypeEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    OldStudentTypeEnum(int value, String name) {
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

    /**
     * Returns null for 0 or for any code above 3.
     */
    public static OldStudentTypeEnum get(int value) {
        return cache.get(value);
    }
}
