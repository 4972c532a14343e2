/*
 * Keeps the current module permission in an inheritable thread-local. set, get and remove act only
 * on the calling thread's value.
 */
package cn.mirevo.trade.common.utils;

import cn.mirevo.trade.common.dto.ModulePermissionDto;

import org.springframework.stereotype.Component;

/**
 * @desc 将当前模块权限信息保存到请求线程中
 **/
@Component
public class RequestUtils {

    /**
     * Inheritable: a thread started while a value is set copies that reference. Later set calls in
     * either thread are not seen by the other.
     */
    public static final ThreadLocal<ModulePermissionDto> currentModule = new InheritableThreadLocal<>();

    /**
     * 设置当前模块权限
     */
    public static void setModule(ModulePermissionDto module){
        currentModule.set(module);
    }

    /**
     * 获取当前模块权限
     */
    public static ModulePermissionDto getModule(){
        return currentModule.get();
    }

    /**
     * Clears this thread's value. A pooled thread otherwise keeps it for its next task.
     */
    public static void remove(){
        currentModule.remove();
    }

}
