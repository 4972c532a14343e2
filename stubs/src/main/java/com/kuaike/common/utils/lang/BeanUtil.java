// Stand-in for the maker's shared library (com.kuaike.common): copies beans into another type.
package com.kuaike.common.utils.lang;

import org.springframework.beans.BeanUtils;

import java.util.ArrayList;
import java.util.List;

public final class BeanUtil {

    private BeanUtil() {
    }

    public static <T> List<T> convertToList(List<?> src, Class<T> target) {
        List<T> result = new ArrayList<>();
        if (src == null) {
            return result;
        }
        for (Object o : src) {
            T t = BeanUtils.instantiateClass(target);
            BeanUtils.copyProperties(o, t);
            result.add(t);
        }
        return result;
    }
}
