// Stand-in for the maker's shared library (com.kuaike.common): object to JSON text.
package com.kuaike.common.utils;

public final class JsonUtil {

    private JsonUtil() {
    }

    public static String toStr(Object o) {
        return JacksonUtil.obj2Str(o);
    }
}
