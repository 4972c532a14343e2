/*
 * Class status codes 1 to 4 with labels, reverse-mapped from int to constant through a cache
 * filled once in the static block.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum ClassStatusEnum implements EnumService {
    OPEN(1, "已开班"),
    UN_OPEN(2, "未开班"),
    UN_FEEDBACK(3, "待反馈"),
    FEEDBACK(4, "已反馈");
    /**
     * Non-final but assigned only in the constructor, so each constant's code stays fixed.
     */
    private int value;
    private String desc;
    private static final Map<Integer, ClassStatusEnum> cache = new HashMap<>();

    static {
        for (ClassStatusEnum item : ClassStatusEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    ClassStatusEnum(int value, String desc) {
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
     * A missing code, for example 5, gives null.
     */
    public static ClassStatusEnum get(int value) {
        return cache.get(value);
    }
}
