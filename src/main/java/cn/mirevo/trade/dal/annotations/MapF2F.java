/*
 * Runtime-retained method marker for field-to-field dictionary conversion of query results, so it
 * and its two flags can be read by reflection.
 */
package cn.mirevo.trade.dal.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 声明字典数据（Field to Field)用于转换查询结果中的Filed字段到Field使用
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface MapF2F {
    boolean isAllowKeyRepeat() default true;
    // Defaults to false, unlike the key-repeat flag, which defaults to true.
    boolean isAllowValueDifferentWithSameKey() default false;
}
