/*
 * Tests whether a string looks like an optionally signed run of digits.
 */
package cn.mirevo.trade.common.utils;

import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public class StrUtils {

    /**
     * The quantifier * means the empty string and a lone "+" or "-" also match. A null argument
     * throws NullPointerException from matcher.
     */
    private static final Pattern INTEGER_PATTERN = Pattern.compile("^[-\\+]?[\\d]*$");

    /**
     * 是否为整数（用于区分手机号和姓名）
     */
    public static boolean isInteger(String str) {
        return INTEGER_PATTERN.matcher(str).matches();
    }
}
