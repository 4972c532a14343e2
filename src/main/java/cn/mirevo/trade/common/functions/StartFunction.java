/*
 * Single-method callback that begins timing; in StopWatchDto, T is a task name.
 */
package cn.mirevo.trade.common.functions;

/**
 * @description: 开始计时
 */
@FunctionalInterface
public interface StartFunction<T> {
    void start(T value);
}
