/*
 * Maps the checkout status codes 0, 1 and 2 to enum constants with Chinese descriptions. A static
 * block fills a lookup map once, after every constant exists, so that a stored code can be turned
 * back into its constant.
 */
package cn.mirevo.trade.sal.dorm.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 退房状态:0-未退房, 1-退房中, 2-已退房
 */
public enum CheckoutStatusEnum {

    /**
     * 未退房
     */
    NOT_CHECKED_OUT(0, "未退房"),

    /**
     * 退房中
     */
    IN_CHECKING_OUT(1, "退房中"),

    /**
     * 已退房
     */
    CHECKED_UNT(2, "已退房");

    private final int value;

    private final String desc;

    private static final Map<Integer, CheckoutStatusEnum> cache;

    static {
        cache = new HashMap<>();
        for (CheckoutStatusEnum item : CheckoutStatusEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    CheckoutStatusEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * Returns null for any code other than 0, 1 or 2, so callers must check the result before
     * using it.
     */
    public static CheckoutStatusEnum get(int value) {
        return cache.get(value);
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
