/*
 * Distinguishes one-off reminders (code 1) from recurring ones (code 2) and maps a stored code
 * back to its constant.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 提醒信息类型
 * @Title: RemindTypeEnum
 */
public enum RemindTypeEnum implements EnumService {

    SINGLE(1, "单次提醒"),
    MULTIPLE(2, "周期提醒");



    private int value;
    private String desc;

    RemindTypeEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    /**
     * Filled by the static block below, which runs after every constant is constructed, so both
     * codes are present for get.
     */
    private final static Map<Integer, RemindTypeEnum> cache = new HashMap<>();
    static {
        for (RemindTypeEnum item : RemindTypeEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    /**
     * Unknown codes give null.
     */
    public static RemindTypeEnum get(int value) {
        return cache.get(value);
    }

}
