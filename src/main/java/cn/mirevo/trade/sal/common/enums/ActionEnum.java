/*
 * Lists the split-payment actions and answers, by constant name, whether a string is a known
 * action and whether that action needs an amount.
 */
package cn.mirevo.trade.sal.common.enums;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 拆款动作
 */
public enum ActionEnum {
    refund,

    settle,

    supply,

    payment,

    paymentRemain;

    private static final Set<String> all;
    private static final Set<String> needAmountPart;

    static {
        all = Arrays.stream(ActionEnum.values()).map(Enum::name).collect(Collectors.toSet());
        // Only refund and payment need an amount. Lookups are case-sensitive, so "Refund" or null
        // gives false from both checks.
        needAmountPart = Sets.newHashSet(refund.name(), payment.name());
    }

    public static boolean contains(String v) {
        return all.contains(v);
    }

    public static boolean needAmount(String v) {
        return needAmountPart.contains(v);
    }
}
