/*
 * Strips proxy layers off a MyBatis interceptor's target via MetaObject reflection and returns the
 * wrapper of the object reached.
 */
package cn.mirevo.trade.dal.util;

import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;

public class ReflectUtil {

    public static MetaObject getRealTarget(Invocation invocation) {
        // 分离代理对象链
        MetaObject metaObject = SystemMetaObject.forObject(invocation.getTarget());
        // JDK proxies keep their invocation handler in h.
        while (metaObject.hasGetter("h")) {
            Object t1 = metaObject.getValue("h");
            metaObject = SystemMetaObject.forObject(t1);
        }
        // 分离最后一个代理对象的目标类
        while (metaObject.hasGetter("target")) {
            Object t2 = metaObject.getValue("target");
            metaObject = SystemMetaObject.forObject(t2);
        }
        return metaObject;
    }
}
