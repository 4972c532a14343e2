/*
 * Names the special markers used for down payments and checks whether a string exactly matches one
 * of them.
 */
package cn.mirevo.trade.sal.common.enums;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 定金特殊标识
 */
public enum SpecialMarkEnum {
    examTypeList,

    productNotIn,

    fromPlusTwo,

    fromReduceThree;

    private static final Set<String> all;

    static {
        all = Arrays.stream(SpecialMarkEnum.values()).map(Enum::name).collect(Collectors.toSet());
    }

    /**
     * An unknown, differently cased or null marker returns false.
     */
    public static boolean contains(String v) {
        return all.contains(v);

    }
}
