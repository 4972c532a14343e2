/*
 * Defines the reasons for a price-difference refund, coded 1 to 5 with labels, and a map from code
 * to constant built at class initialization.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum RefundPriceSpreadReasonEnum implements EnumService {
    REFUND_DISCOUNT(1, "退优惠"),
    REFUND_STAY_FEE(2, "退住宿费"),
    PRODUCT_CHANGE(3, "产品调整退差价"),
    COMPENSATORY_REFUND(4, "补偿性退费"),
    OTHER_REFUND(5, "其它退费"),
    ;

    private final int id;
    private final String name;

    RefundPriceSpreadReasonEnum(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int getValue() {
        return id;
    }

    @Override
    public String getDesc() {
        return name;
    }

    private static final Map<Integer, RefundPriceSpreadReasonEnum> cache;

    static {
        // The 2 is only a starting capacity; the map resizes to hold all five entries.
        cache = new HashMap<>(2);
        for (RefundPriceSpreadReasonEnum item : RefundPriceSpreadReasonEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    /**
     * Returns null for codes outside 1–5, such as get(6) or get(0).
     */
    public static RefundPriceSpreadReasonEnum get(int status) {
        return cache.get(status);
    }
}
