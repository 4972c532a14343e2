/*
 * Names the judgement functions a rule may use, such as pass, hire and down-payment checks, and
 * tests whether a string is one of these names.
 */
package cn.mirevo.trade.sal.common.enums;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

public enum JudgeFunctionEnum {
    notPassed,

    passed,

    notHired,

    hired,
    /**
     * 都未入职
     */
    allNotHired,

    other,

    /**
     * 最近一年内没有任何入职
     */
    oneYearAllNotHired,
    /**
     * 最近一年是否曾经入职过
     */
    oneYearHasHired,

    /**
     * 是否是定金后
     */
    downPay,

    supplyPaid ;

    private static final Set<String> names;

    static {
        names = Arrays.stream(JudgeFunctionEnum.values()).map(Enum::name).collect(Collectors.toSet());
    }

    /**
     * Matching is exact and case-sensitive, so a null or unknown name gives false.
     */
    public static boolean contains(String v) {
        return names.contains(v);
    }
}
