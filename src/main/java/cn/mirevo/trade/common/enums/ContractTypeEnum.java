/*
 * Contract kind codes, 1 and 2, each registered under its code in cache so get maps a stored int
 * back to the constant.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum ContractTypeEnum implements EnumService {
    NORMAL(1, "正常合同"),
    ABANDON(2, "废除合同");

    private int value;
    private String desc;
    private static final Map<Integer, ContractTypeEnum> cache = new HashMap<>();

    static {
        for (ContractTypeEnum item : ContractTypeEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    ContractTypeEnum(int value, String desc) {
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
     * Returns null for any code other than 1 or 2, such as 0.
     */
    public static ContractTypeEnum get(int value) {
        return cache.get(value);
    }
}
