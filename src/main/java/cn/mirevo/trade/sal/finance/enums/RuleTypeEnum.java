/*
 * Lists the six events that trigger a carry-over, coded 1 through 6, and resolves a code back to
 * its constant through a map filled in the static block.
 */
package cn.mirevo.trade.sal.finance.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * @desc: 结转规则类型枚举
 */

public enum RuleTypeEnum {
    /**
     * 按结课时间
     */
    COURSE_END_TIME(1, "按结课时间"),
    /**
     * 录成绩
     */
    SCORE(2, "录成绩"),
    /**
     * 补交尾款
     */
    PAYMENT_REMAIN_AMOUNT(3, "补交尾款"),
    /**
     * 退款
     */
    REFUND(4, "退款"),
    /**
     * 编辑订单优惠
     */
    MOD_ORDER_DISCOUNT(5, "编辑订单优惠"),
    /**
     * 退差价
     */
    PRICE_SPREAD(6, "退差价")

    ;



    private final int id;
    private final String name;
    private static final Map<Integer, RuleTypeEnum> CACHE;

    static {
        // The initial capacity of 2 is below the six entries, but HashMap grows as needed, so each
        // constant still ends up keyed by its code.
        CACHE = new HashMap<>(2);
        for (RuleTypeEnum item : values()) {
            CACHE.put(item.getValue(), item);
        }
    }

    RuleTypeEnum(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getValue() {
        return id;
    }

    public String getDesc() {
        return name;
    }

    public static RuleTypeEnum get(int status) {
        // Returns null for codes outside 1 to 6, and that null reaches the caller.
        return CACHE.get(status);
    }
}
