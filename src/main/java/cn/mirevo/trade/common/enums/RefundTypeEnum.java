/*
 * Maps integer refund-type codes to constants carrying a description and classifies raw codes.
 * Each constant is registered in a code-to-constant map when the class initializes, so get
 * resolves a stored code with one lookup, while the three predicates compare the raw int against
 * the constants directly.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 退款类型
 */
public enum RefundTypeEnum implements EnumService {

    /**
     * Negative codes cover adjustments and the price difference; none of them satisfies
     * isProtocol, isTransfer or isRefund.
     */
    ADJUST_PAY(-1, "调账收款"),
    ADJUST_REFUND(-2, "调账退款"),
    PRICE_SPREAD(-3, " 退差价"),
    MULTI_PROJECT_PASSED(0, "多项目通过协议退费"),
    QUIT_BEFORE_START(1, "课前退款"),
    QUIT_BEFORE_END(2, "课中退款"),
    PROTOCOL_REFUND(3, "协议退款"),
    APPEAL_REFUND(4, "申诉退款"),
    OTHER_REFUND(5, "其他退款"),
    TRANSFER_BEFORE_START(6, "课前转课"),
    TRANSFER_BEFORE_END(7, "课中转课"),
    PROTOCOL_REFUND_TRANSFER(8, "协议退费转课"),
    ADVANCE_PROTOCOL_REFUND_TRANSFER(9, "提前协议退费转课"),
    ADVANCE_PROTOCOL_REFUND(10, "提前协议退款");

    private int value;
    private String name;

    RefundTypeEnum(int value, String name) {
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
     * Codes must stay unique: a repeated code would make put replace the earlier constant.
     */
    private final static Map<Integer, RefundTypeEnum> cache = new HashMap<>();
    static {
        for (RefundTypeEnum item : RefundTypeEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    /**
     * Returns null for an unmapped code such as 11 or -4.
     */
    public static RefundTypeEnum get(int value) {
        return cache.get(value);
    }

    /**
     * The predicates overlap: 8 and 9 pass both isProtocol and isTransfer, while 3 and 10 pass
     * both isProtocol and isRefund.
     */
    public static boolean isProtocol(int value) {
        return PROTOCOL_REFUND.getValue() == value || ADVANCE_PROTOCOL_REFUND.getValue() == value
                || PROTOCOL_REFUND_TRANSFER.getValue() == value || ADVANCE_PROTOCOL_REFUND_TRANSFER.getValue() == value;
    }

    public static boolean isTransfer(int value) {
        return TRANSFER_BEFORE_START.getValue() == value || TRANSFER_BEFORE_END.getValue() == value
                || PROTOCOL_REFUND_TRANSFER.getValue() == value || ADVANCE_PROTOCOL_REFUND_TRANSFER.getValue() == value;
    }

    public static boolean isRefund(int value){
        return PROTOCOL_REFUND.getValue() == value || ADVANCE_PROTOCOL_REFUND.getValue() == value
                || MULTI_PROJECT_PASSED.getValue() == value || OTHER_REFUND.getValue() == value
                || QUIT_BEFORE_START.getValue() == value || QUIT_BEFORE_END.getValue() == value
                || APPEAL_REFUND.getValue() == value;
    }
}
