/*
 * Room-type codes with a label and a bed count; get resolves a code through an immutable map built
 * from values(), and getBedCount gives the resolved type's capacity.
 */
package cn.mirevo.trade.common.enums;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum DormRoomTypeEnum implements EnumService {
    TWO_PERSON_ROOM(1, 2,"2人房"),
    BRIGHT_WINDOW_STANDARD_ROOM(2,2, "明窗标间"),
    DARK_WINDOW_STANDARD_ROOM(3, 2,"暗窗标间"),
    THREE_PERSON_ROOM(4,3, "3人房"),
    FOUR_PERSON_ROOM(5, 4,"4人房"),
    /**
     * Codes are not in declaration order: FIVE_PERSON_ROOM is 7 and SIX_PERSON_ROOM is 6, so
     * ordinal() does not match the code; get(7).getBedCount() returns 5.
     */
    FIVE_PERSON_ROOM(7, 5,"5人房"),
    SIX_PERSON_ROOM(6, 6,"6人房");

    private static final Map<Integer, DormRoomTypeEnum> MAP = ImmutableMap.copyOf(
            Arrays.stream(DormRoomTypeEnum.values()).collect(Collectors.toMap(DormRoomTypeEnum::getValue, Function.identity())));

    private final int value;

    private final String desc;

    private final int bedCount;

    /**
     * Bed count is the second argument, before the label, so TWO_PERSON_ROOM(1, 2, ...) has code 1
     * and two beds.
     */
    DormRoomTypeEnum(int value, int bedCount, String desc) {
        this.value = value;
        this.bedCount = bedCount;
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

    public static DormRoomTypeEnum get(int value){
        return MAP.get(value);
    }

    public int getBedCount() {
        return bedCount;
    }
}
