/*
 * Contract usage-type codes 1 and 2 with labels; the static block keys every constant by getValue
 * so get can resolve an int.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum ContractUsedTypeEnum implements EnumService {
    ORDER(1, "订单合同"),
    INSURANCE(2, "承诺书"),
    ;

    private int id;

    private String name;

    /**
     * The capacity argument only sizes the initial table; entries are added only in the static
     * block.
     */
    private static final Map<Integer, ContractUsedTypeEnum> cache = new HashMap<>(2);

    static {
        for (ContractUsedTypeEnum item : ContractUsedTypeEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    ContractUsedTypeEnum(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int getValue() {
        return this.id;
    }

    @Override
    public String getDesc() {
        return this.name;
    }

    public static ContractUsedTypeEnum get(int status) {
        return cache.get(status);
    }
};
