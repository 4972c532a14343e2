/*
 * Defines payout state codes with labels, where -1 marks a payment that needs no payout, and an
 * immutable map from code to constant. The map is built in a field initializer that runs after all
 * constants exist.
 */
package cn.mirevo.trade.common.enums;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum PaymentStatusEnum implements EnumService {

    /**
     * 待打款
     */
    WAIT_PAYMENT(1, "待打款"),
    /**
     * 打款中
     */
    ON_PAYMENT(2, "打款中"),
    /**
     * 已打款
     */
    COMPLETED_PAYMENT(3, "已打款"),
    /**
     * 打款失败
     */
    FAILED(4, "打款失败"),
    /**
     * 已拒绝
     */
    REFUSED_PAYMENT(5, "已拒绝"),
    /**
     * 无需打款
     */
    NO_NEED_PAY(-1, "无需打款"),
    ;

    /**
     * Collectors.toMap throws IllegalStateException on a repeated code. Adding a constant with an
     * existing code therefore makes class initialization fail, instead of silently overwriting as
     * a HashMap put would.
     */
    private static final Map<Integer, PaymentStatusEnum> MAP = ImmutableMap.copyOf(Arrays.stream(values())
            .collect(Collectors.toMap(PaymentStatusEnum::getValue, Function.identity())));

    private final int value;
    private final String desc;

    PaymentStatusEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * Takes a boxed Integer; codes not in the map, such as 0 or 6, return null.
     */
    public static PaymentStatusEnum get(Integer value){
       return MAP.get(value);
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return desc;
    }
}
