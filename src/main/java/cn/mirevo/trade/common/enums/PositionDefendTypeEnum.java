/*
 * Defines two position-contest types, coded 1 and 2, with an immutable lookup map built once from
 * values().
 */
package cn.mirevo.trade.common.enums;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum PositionDefendTypeEnum implements EnumService {
    DEFEND(1, "守擂"),
    COMEBACK(2, "翻盘"),
    ;

    /**
     * toMap rejects duplicate codes with an IllegalStateException at class load;
     * ImmutableMap.copyOf then makes the result read-only.
     */
    private static final Map<Integer, PositionDefendTypeEnum> MAP = ImmutableMap.copyOf(Arrays.stream(values())
            .collect(Collectors.toMap(PositionDefendTypeEnum::getValue, Function.identity())));

    private final int value;
    private final String desc;

    PositionDefendTypeEnum(int value, String desc) {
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
     * The int argument is autoboxed for the map lookup; codes other than 1 or 2 return null.
     */
    public static PositionDefendTypeEnum get(int value) {
        return MAP.get(value);
    }
}
