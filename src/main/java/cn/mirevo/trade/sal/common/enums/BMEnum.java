/*
 * Holds the two codes B and M and checks, by exact constant name, whether a string is one of them.
 */
package cn.mirevo.trade.sal.common.enums;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

public enum BMEnum {
    B, M;

    private static final Set<String> names;

    static {
        names = Arrays.stream(BMEnum.values()).map(Enum::name).collect(Collectors.toSet());
    }

    public static boolean contains(String v) {
        return names.contains(v);
    }
}
