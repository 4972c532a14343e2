/*
 * Defines organization levels by code, 1 for head office and 2 for branch school, with a lookup
 * map by code built when the class loads.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum OrgTypeEnum implements EnumService {
    /**
     * 总部
     */
    HEAD_OFFICE(1, "总部"),
    /**
     * 分校
     */
    BRANCH_SCHOOL(2, "分校"),
    ;
    private int value;
    private String desc;

    OrgTypeEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    @Override
    public int getValue() {
        return this.value;
    }

    @Override
    public String getDesc() {
        return this.desc;
    }

    /**
     * Filled in the static block from values(); it holds exactly two entries, keyed 1 and 2.
     */
    private static final Map<Integer, OrgTypeEnum> cache;

    static {
        cache = new HashMap<>();
        for (OrgTypeEnum item : OrgTypeEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    /**
     * Returns null for any code other than 1 or 2, so callers must handle the case where nothing
     * matches.
     */
    public static OrgTypeEnum get(int value) {
        return cache.get(value);
    }
}
