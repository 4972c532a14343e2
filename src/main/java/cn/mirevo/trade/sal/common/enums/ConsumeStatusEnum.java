/*
 * Maps the numeric consumption status codes 1 to 3 to constants with descriptions, through a map
 * filled once when the class loads.
 */
package cn.mirevo.trade.sal.common.enums;

import cn.mirevo.trade.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

/**
 * 消费状态
 */
public enum ConsumeStatusEnum implements EnumService {
    /**
     * 待消费
     */
    UNCONSUME(1, "待消费"),

    /**
     * 消费成功
     */
    CONSUME_SUCC(2, "消费成功"),

    /**
     * 消费失败
     */
    CONSUME_FAILED(3, "消费失败");


    private int value;
    private String name;
    /**
     * Keyed by value. Values must stay unique, or a later constant replaces an earlier one in the
     * map.
     */
    private static final Map<Integer, ConsumeStatusEnum> cache = new HashMap<>();

    static {
        for (ConsumeStatusEnum item : ConsumeStatusEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    ConsumeStatusEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return this.value;
    }

    public String getDesc() {
        return this.name;
    }

    /**
     * Returns null for any code outside 1 to 3, for example get(0).
     */
    public static ConsumeStatusEnum get(int value) {
        return cache.get(value);
    }

}
