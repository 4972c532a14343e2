/*
 * Checks whether a string has the shape of a mainland mobile number.
 */
package cn.mirevo.trade.common.utils;

import java.util.regex.Pattern;

/**
 * 手机号工具
 */
public class MobileUtils {

    /**
     * Exactly 11 digits starting with 1; spaces, a country prefix or a plus sign do not match.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("^1\\d{10}$");

    /**
     * 是否为大陆手机号
     */
    public static boolean isPhone(String mobile) {
        return mobile != null && PHONE_PATTERN.matcher(mobile).matches();
    }
}
