// Stand-in for the SCRM platform (com.kuaike.scrm): the staff user signed in on the current thread.
package com.kuaike.scrm.common.utils;

import com.kuaike.scrm.common.dto.CurrentUserInfo;

public final class LoginUtils {

    private static final ThreadLocal<CurrentUserInfo> CURRENT_USER = new ThreadLocal<>();

    private LoginUtils() {
    }

    /**
     * Signs the user in on the current thread (the SCRM sign-in does this before a request); null signs out.
     */
    public static void setCurrentUser(CurrentUserInfo userInfo) {
        if (userInfo == null) {
            CURRENT_USER.remove();
        } else {
            CURRENT_USER.set(userInfo);
        }
    }

    public static CurrentUserInfo getCurrentUser() {
        return CURRENT_USER.get();
    }

    public static Long getCurrentUserId() {
        CurrentUserInfo userInfo = CURRENT_USER.get();
        return userInfo == null ? null : userInfo.getId();
    }

    public static Long getCurrentUserBizId() {
        CurrentUserInfo userInfo = CURRENT_USER.get();
        return userInfo == null ? null : userInfo.getBizId();
    }
}
