/*
 * Single-method callback that ends the current timing; usable as a lambda target.
 */
package cn.mirevo.trade.common.functions;

/**
 * @description: 结束计时
 */
@FunctionalInterface
public interface StopFunction {
    void stop();
}
