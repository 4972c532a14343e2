/*
 * Dormitory task status codes 1 to 3 with labels, registered in cache by code so get converts a
 * stored int to its constant.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum DormTaskStatusEnum implements EnumService {
    WAIT_HANDLE(1, "待处理"),
    IN_HANDLING(2, "处理中"),
    HANDLED(3, "已处理"),
    ;

    private final int value;
    private final String desc;

    private static final Map<Integer, DormTaskStatusEnum> cache = new HashMap<>();

    static {
        for (DormTaskStatusEnum item : DormTaskStatusEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    DormTaskStatusEnum(int value, String desc) {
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
     * Codes outside 1 to 3 give null; the cache is written only during class initialisation.
     */
    public static DormTaskStatusEnum get(int value) {
        return cache.get(value);
    }
}
