/*
 * Residence status codes 1 to 5 with labels; get resolves an int through an immutable map built
 * from values() when the class initialises.
 */
package cn.mirevo.trade.common.enums;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum DormResideStatusEnum implements EnumService {
    IN_HOUSE(1, "在住"),
    CHECKED_OUT(2, "已退房"),
    PRE_DEPARTURE(3, "预离"),
    OVERTIME(4, "超时"),
    ALREADY_CHANGE_ROOM(5, "已换房"),
    ;

    /**
     * This field is initialised after the constants exist, so the stream sees all five; a repeated
     * code would throw IllegalStateException and the class would fail to load.
     */
    private static final Map<Integer, DormResideStatusEnum> MAP = ImmutableMap.copyOf(
            Arrays.stream(DormResideStatusEnum.values()).collect(Collectors.toMap(DormResideStatusEnum::getValue, Function.identity())));

    private final int value;

    private final String desc;

    DormResideStatusEnum(int value, String desc) {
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

    public static DormResideStatusEnum get(int value){
        return MAP.get(value);
    }
}
