/*
 * Bed status codes 1 to 5, each carrying a label and an allocation flag; the static block indexes
 * them so get resolves a code.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum DormBedStatusEnum implements EnumService {

    OCCUPIED(1, "在住", false),
    DIRTY_BED(2, "脏铺", true),
    UNDER_REPAIR(3, "维修中", false),
    EMPTY_BED(4, "空铺", true),
    RESERVED(5, "预定", true)
    ;
    private final int value;
    private final String desc;
    /**
     * True for DIRTY_BED, EMPTY_BED and RESERVED and false for OCCUPIED and UNDER_REPAIR, so
     * get(2).getIsCanAllocate() returns true.
     */
    private final boolean isCanAllocate;

    private static final Map<Integer, DormBedStatusEnum> cache = new HashMap<>();

    static {
        for (DormBedStatusEnum item : DormBedStatusEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    DormBedStatusEnum(int value, String desc, boolean isCanAllocate) {
        this.value = value;
        this.desc = desc;
        this.isCanAllocate = isCanAllocate;
    }

    @Override
    public int getValue() {
        return this.value;
    }

    @Override
    public String getDesc() {
        return this.desc;
    }

    public boolean getIsCanAllocate() {
        return this.isCanAllocate;
    }

    /**
     * Unknown codes give null, so chaining getIsCanAllocate on an unchecked result can throw
     * NullPointerException.
     */
    public static DormBedStatusEnum get(int value) {
        return cache.get(value);
    }
}
