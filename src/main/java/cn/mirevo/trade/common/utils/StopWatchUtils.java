/*
 * Wraps Spring's StopWatch in helpers guarded against a null watch and a false logTime flag. They
 * come either as direct start and stop calls or as StartFunction, StopFunction and PrintFunction
 * values that capture the watch and the flag. When the watch is null or logTime is false, every
 * helper does nothing, so timing can be switched off without changing call sites. Starts and stops
 * on one watch must alternate, because StopWatch allows only one running task.
 */
package cn.mirevo.trade.common.utils;

import cn.mirevo.trade.common.functions.PrintFunction;
import cn.mirevo.trade.common.functions.StartFunction;
import cn.mirevo.trade.common.functions.StopFunction;

import org.slf4j.Logger;
import org.springframework.util.StopWatch;
import org.springframework.util.StringUtils;

public class StopWatchUtils {

    /**
     * The guards are checked each time the function runs, not when it is built.
     */
    public static StartFunction<String> getStartConsumer(final StopWatch watch, final boolean logTime) {
        StartFunction<String> startFunction = name -> {
            if(watch == null){
                return;
            }
            if(!logTime){
                return;
            }
            // Spring's StringUtils.isEmpty is true for null and for "", so both start an unnamed
            // task.
            if(StringUtils.isEmpty(name)){
                watch.start();
            } else {
                watch.start(name);
            }
        };
        return startFunction;
    }

    public static StopFunction getStopFunction(final StopWatch watch, final boolean logTime) {
        StopFunction stopFunction = () -> {
            if(watch == null){
                return;
            }
            if(!logTime){
                return;
            }
            // Throws IllegalStateException if no task is running on this watch.
            watch.stop();
        };
        return stopFunction;
    }

    /**
     * Prints the summary of every recorded task. Without a logger, the table goes to standard
     * output.
     */
    public static PrintFunction getPrintFunction(final StopWatch watch, final boolean logTime, final Logger log) {
        PrintFunction printFunction = () -> {
            if(watch == null){
                return;
            }
            if(!logTime){
                return;
            }
            if (log == null) {
                System.out.println(watch.prettyPrint());
            } else {
                log.info(watch.prettyPrint());
            }
        };
        return printFunction;
    }

    /**
     * Direct form of the start function, with the same guards and naming rule.
     */
    public static void start(StopWatch stopWatch, String name, final boolean logTime) {

        if(stopWatch == null){
            return;
        }
        if(!logTime){
            return;
        }

        if(StringUtils.isEmpty(name)){
            stopWatch.start();
        } else {
            stopWatch.start(name);
        }
    }

    /**
     * Stopping an idle StopWatch throws, so this must be skipped whenever the matching start was
     * skipped.
     */
    public static void stop(StopWatch stopWatch, final boolean logTime) {
        if(stopWatch == null){
            return;
        }
        //如果不插桩的话这里不用stop
        if(!logTime){
            return;
        }
        stopWatch.stop();
    }
}
