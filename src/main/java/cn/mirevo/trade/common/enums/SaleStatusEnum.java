/*
 * Models the sale state of an item, online (1), offline (2) or deleted (3), and resolves a stored
 * code to its constant through a map built once at class initialization.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 招生状态
 */
public enum SaleStatusEnum implements EnumService {

    ONLINE(1, "上线"),
    OFFLINE(2, "下线"),
    IS_DELETED(3, "已删除");

    private int value;
    private String name;

    SaleStatusEnum(int value, String name) {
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

    private final static Map<Integer, SaleStatusEnum> cache = new HashMap<>();
    static {
        for (SaleStatusEnum item : SaleStatusEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    /**
     * Yields null for codes outside 1 to 3, such as 0.
     */
    public static SaleStatusEnum get(int value) {
        return cache.get(value);
    }
}
