/*
 * Teacher role codes for a class, 1 and 2, each registered in cache by code so get converts a
 * stored int to its constant.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum ClassTeacherTypeEnum implements EnumService {

    SPEAKER(1, "主讲"),
    ASSISTANT(2, "助教");

    private int value;
    private String desc;
    private static final Map<Integer, ClassTeacherTypeEnum> cache = new HashMap<>();

    static {
        for (ClassTeacherTypeEnum item : ClassTeacherTypeEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    ClassTeacherTypeEnum(int value, String desc) {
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
     * Any other code returns null; the boxed int is the lookup key.
     */
    public static ClassTeacherTypeEnum get(int value) {
        return cache.get(value);
    }
}
