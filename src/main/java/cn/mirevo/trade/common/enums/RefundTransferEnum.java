/*
 * Defines how a refund is settled, coded 1 to 4 with labels: a plain refund, or a transfer into a
 * discount, a course or an earlier order. A static lookup by code is built when the class loads.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum RefundTransferEnum implements EnumService {
    ONLY_REFUND(1, "退款"),
    TRANSFER_DISCOUNT(2, "转购优惠"),
    TRANSFER_COURSE(3, "转购课程"),
    TRANSFER_2_OLD_ORDER(4, "转历史订单");

    private final int value;
    private final String name;

    RefundTransferEnum(int value, String name) {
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

    /**
     * Filled in the static block after the four constants are built; the codes are distinct, so
     * each constant gets one entry.
     */
    private static final Map<Integer, RefundTransferEnum> CACHE;

    static {
        CACHE = new HashMap<>();
        for (RefundTransferEnum item : RefundTransferEnum.values()) {
            CACHE.put(item.getValue(), item);
        }
    }

    /**
     * Returns null for codes outside 1–4.
     */
    public static RefundTransferEnum get(int value) {
        return CACHE.get(value);
    }
}
