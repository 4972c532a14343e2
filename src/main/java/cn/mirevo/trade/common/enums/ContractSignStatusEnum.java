/*
 * Contract signing status codes 0 to 4 with labels, indexed by code in cache during class
 * initialisation so get turns an int into a constant.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum ContractSignStatusEnum implements EnumService {
    NOT_SIGN(0, "未签署"),
    SIGNED(1, "已签署"),
    ABANDON(2, "已废除"),
    ARCHIVED(3, "已归档"),
    /**
     * Codes run 0 to 4 in declaration order, so here each ordinal equals its code.
     */
    WAIT_ABANDON(4, "待废除");

    private int value;
    private String desc;
    private static final Map<Integer, ContractSignStatusEnum> cache = new HashMap<>();

    static {
        for (ContractSignStatusEnum item : ContractSignStatusEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    ContractSignStatusEnum(int value, String desc) {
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
     * Null is returned for codes outside 0 to 4.
     */
    public static ContractSignStatusEnum get(int value) {
        return cache.get(value);
    }
}
