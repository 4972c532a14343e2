// Stand-in for the maker's shared library (com.kuaike.common): the export-column annotation read by PojoExport2Excel.
package com.kuaike.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FieldDesc {

    String desc();

    String dateFormat() default "";
}
