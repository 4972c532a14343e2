// Stand-in for the SCRM platform (com.kuaike.scrm): the staff user signed in on the current thread.
package com.kuaike.scrm.common.utils;

import com.kuaike.scrm.common.dto.CurrentUserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LoginUtils {

    private static final ThreadLocal<CurrentUserInfo> CURRENT_USER = new ThreadLocal<>();

    /**
     * The staff users that have signed in (user id -> user), the ones the SCRM knows.
     */
    private static final Map<Long, CurrentUserInfo> SIGNED_IN = new ConcurrentHashMap<>();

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
            if (userInfo.getId() != null) {
                SIGNED_IN.put(userInfo.getId(), userInfo);
            }
        }
    }

    /**
     * The staff users that have signed in so far, the one signed in on the current thread first.
     */
    public static List<CurrentUserInfo> getSignedInUsers() {
        List<CurrentUserInfo> users = new ArrayList<>();
        CurrentUserInfo current = CURRENT_USER.get();
        if (current != null) {
            users.add(current);
        }
        SIGNED_IN.values().stream().filter(user -> user != current).forEach(users::add);
        return users;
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
