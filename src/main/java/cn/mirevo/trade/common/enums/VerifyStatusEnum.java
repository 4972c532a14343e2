/*
 * Records the verification state, 0 unverified or 1 verified, and maps a stored code back to its
 * constant through a map filled at class initialization.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * @Title: VerifyStatusEnum
 */
public enum VerifyStatusEnum implements EnumService {


    NOT_VERIFY(0, "未认证"),
    VERIFIED(1, "已认证"),


    ;

    private int value;
    private String desc;

    VerifyStatusEnum(int value, String desc) {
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

    private final static Map<Integer, VerifyStatusEnum> cache = new HashMap<>();
    static {
        for (VerifyStatusEnum item : VerifyStatusEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    /**
     * Returns null for any other code, so null must not be read as NOT_VERIFY even though that
     * constant holds 0.
     */
    public static VerifyStatusEnum get(int value) {
        return cache.get(value);
    }

}
