// Stand-in for the maker's shared library (com.kuaike.common): display helpers.
package com.kuaike.common.utils;

public final class BaseUtils {

    private BaseUtils() {
    }

    /**
     * Masks the middle of a mobile number: 13812345678 -> 138****5678.
     */
    public static String maskMobile(String mobile) {
        if (mobile == null || mobile.length() < 7) {
            return mobile;
        }
        int keepTail = 4;
        int start = 3;
        int end = mobile.length() - keepTail;
        StringBuilder sb = new StringBuilder(mobile.substring(0, start));
        for (int i = start; i < end; i++) {
            sb.append('*');
        }
        return sb.append(mobile.substring(end)).toString();
    }
}
