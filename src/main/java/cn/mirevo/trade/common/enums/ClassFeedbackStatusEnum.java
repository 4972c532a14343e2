/*
 * Class feedback status codes 1 to 3; the static block fills CACHE with every constant keyed by
 * getValue, and get looks codes up there.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum ClassFeedbackStatusEnum implements EnumService {

    /** 待反馈 */
    UN_FEEDBACK(1, "待反馈"),
    /** 已反馈 */
    FEEDBACK(2, "已反馈"),
    /** 部分反馈 */
    PART_FEEDBACK(3, "部分反馈");

    private final int value;

    private final String desc;

    private static final Map<Integer, ClassFeedbackStatusEnum> CACHE = new HashMap<>();

    static {
        for (ClassFeedbackStatusEnum item : ClassFeedbackStatusEnum.values()) {
            CACHE.put(item.getValue(), item);
        }
    }

    ClassFeedbackStatusEnum(int value, String desc) {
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
     * Returns null for codes outside 1 to 3, such as 0, so callers must check before
     * dereferencing.
     */
    public static ClassFeedbackStatusEnum get(int value) {
        return CACHE.get(value);
    }
}
