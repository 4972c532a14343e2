/*
 * Enumerates the business categories a reminder can belong to, codes 1 to 3, with a lookup from
 * stored code to constant built once at class initialization.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 提醒信息 业务类型
 * @Title: RemindBizTypeEnum
 */
public enum RemindBizTypeEnum implements EnumService {


    MEETING(1, "会议提醒"),
    GROUP_SEND(2, "群发提醒"),
    OPEN_CLASS(3, "开班提醒"),


    ;

    private int value;
    private String desc;

    RemindBizTypeEnum(int value, String desc) {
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

    private final static Map<Integer, RemindBizTypeEnum> cache = new HashMap<>();
    static {
        for (RemindBizTypeEnum item : RemindBizTypeEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    /**
     * Returns null for an absent code such as 0 or 4; a new constant needs a distinct code or put
     * displaces an existing one.
     */
    public static RemindBizTypeEnum get(int value) {
        return cache.get(value);
    }

}
