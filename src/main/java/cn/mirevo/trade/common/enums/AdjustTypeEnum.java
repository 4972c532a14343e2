/*
 * Adjustment-type codes with labels, resolved from an int through an immutable map built from
 * values() when the class initialises.
 */
package cn.mirevo.trade.common.enums;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum AdjustTypeEnum implements EnumService {
    ADJUST_PAY(1, "调账收款"),
    ADJUST_REFUND(2, "调账退款"),
    ;

    /**
     * Enum constants are created before this static field, so values() is complete here; a
     * duplicate code would make toMap throw and fail class initialisation.
     */
    private static final Map<Integer, AdjustTypeEnum> MAP = ImmutableMap.copyOf(
            Arrays.stream(AdjustTypeEnum.values()).collect(Collectors.toMap(AdjustTypeEnum::getValue, Function.identity())));

    private final int value;

    private final String desc;

    AdjustTypeEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    /**
     * Unknown codes such as 3 return null.
     */
    public static AdjustTypeEnum get (int value){
        return MAP.get(value);
    }
}
