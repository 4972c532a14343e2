/*
 * Single-method callback that prints the collected timing; usable as a lambda target.
 */
package cn.mirevo.trade.common.functions;

/**
 * @description: 打印耗时统计
 */
@FunctionalInterface
public interface PrintFunction {
    void print();
}
