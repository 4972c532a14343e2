/*
 * Defines interview-list outcome codes with labels, plus a lookup by code that is built when the
 * class loads.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum InterviewStatusEnum implements EnumService {
    /**
     * Codes do not follow declaration order. This constant has ordinal 0 but code 1, and
     * MEXAM_FAILED has ordinal 1 but code 0, so store getValue and never ordinal().
     */
    MEXAM_SUCCESS(1, "进面"),
    MEXAM_FAILED(0, "未进面"),
    SCORE_NOT_APPEAR(2, "名单未出"),
    ;
    private final int id;
    private final String name;

    InterviewStatusEnum(int id, String name){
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

    private static final Map<Integer, InterviewStatusEnum> cache;
    static {
        cache = new HashMap<>(2);
        for (InterviewStatusEnum item : InterviewStatusEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    /**
     * Unknown codes, such as 3 or -1, return null.
     */
    public static InterviewStatusEnum get(int status) {
        return cache.get(status);
    }
}
