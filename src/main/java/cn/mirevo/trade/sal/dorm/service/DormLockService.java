/*
 * Declares one operation that pulls door locks; it takes no arguments and returns nothing.
 */
package cn.mirevo.trade.sal.dorm.service;

public interface DormLockService {

    /**
     * 拉取门锁
     */
    void pullLock();

}
