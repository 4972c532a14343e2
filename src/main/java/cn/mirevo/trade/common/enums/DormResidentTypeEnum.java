/*
 * Resident-type codes 0 to 2, indexed by code in cache by the static block so get can map a stored
 * int to a constant.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum DormResidentTypeEnum implements EnumService {
    UNKNOWN(0, "未知"),
    STUDENT(1, "学员"),
    STAFF(2, "临时"),
    ;

    private final int value;
    private final String desc;

    private static final Map<Integer, DormResidentTypeEnum> cache = new HashMap<>();

    static {
        for (DormResidentTypeEnum item : DormResidentTypeEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    DormResidentTypeEnum(int value, String desc) {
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
     * UNKNOWN is returned only for code 0; codes outside 0 to 2 return null.
     */
    public static DormResidentTypeEnum get(int value) {
        return cache.get(value);
    }
}
