/*
 * Wraps a Spring StopWatch behind start, stop and print, delegating each call to a function that
 * StopWatchUtils builds once in the constructor from the same watch and the logTime flag. When
 * logTime is false, no watch is created and null is handed to those builders. Print writes through
 * the logger that the caller supplied.
 */
package cn.mirevo.trade.common.dto;

import cn.mirevo.trade.common.functions.PrintFunction;
import cn.mirevo.trade.common.functions.StartFunction;
import cn.mirevo.trade.common.functions.StopFunction;
import cn.mirevo.trade.common.utils.StopWatchUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

public class StopWatchDto implements StartFunction<String>, StopFunction, PrintFunction {

    private static final Logger log = LoggerFactory.getLogger(StopWatchDto.class);

    /**
     * 请求计时
     */
    private StopWatch stopWatch;

    /**
     * 是否需要输出耗时
     */
    private final boolean logTime;

    /**
     * 开始计时执行
     */
    private StartFunction<String> startFunction;

    /**
     * 结束计时执行
     */
    private StopFunction stopFunction;

    /**
     * 打印耗时执行
     */
    private PrintFunction printFunction;


    /**
     * 这里没有使用@Builder, stopWatch只有logTime = true, 才进行初始化
     *
     * @param id      主要用于统计打印的时候标记用, 不影响内部逻辑, 接口id等
     * @param log     StopWatch提供的unprettyPrint需要传入log的实例, 否则公共模块默认会用当前实现, 导致业务接口在日志无法正确的, 定位到真正的log行
     * @param logTime 是否需要打印耗时日志, 由于是公共的依赖包
     */
    public StopWatchDto(String id, boolean logTime, Logger log) {
        this.logTime = logTime;
        // A StopWatch named by id is built only when logTime is true; otherwise stopWatch stays
        // null.
        if (logTime) {
            stopWatch = new StopWatch(id);
        }
        // All three delegates are built from the same watch and flag, so start, stop and print act
        // on one timing session.
        this.startFunction = StopWatchUtils.getStartConsumer(stopWatch, logTime);
        this.stopFunction = StopWatchUtils.getStopFunction(stopWatch, logTime);
        this.printFunction = StopWatchUtils.getPrintFunction(stopWatch, logTime, log);
    }

    /**
     * 计时开始
     *
     * @param name : 接口名, 可自定义用于统计用, 不影响业务逻辑
     */
    @Override
    public void start(final String name) {
        startFunction.start(name);
    }

    /**
     * 计时结束
     */
    @Override
    public void stop() {
        stopFunction.stop();
    }

    /**
     * 打印耗时
     */
    @Override
    public void print() {
        printFunction.print();
    }

}
