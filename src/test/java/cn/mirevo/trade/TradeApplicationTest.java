/*
 * Checks that the shared test context starts and that the dorm-lock mapper can write and read its
 * table. A lock is inserted, then fetched back using only its biz id in a probe entity.
 */
package cn.mirevo.trade;

import cn.mirevo.trade.dal.dorm.entity.DormLock;
import cn.mirevo.trade.dal.dorm.mapper.DormLockMapper;
import org.junit.jupiter.api.Test;
import cn.mirevo.trade.TradeTest;

import javax.annotation.Resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

@TradeTest
class TradeApplicationTest {

    @Resource
    private DormLockMapper dormLockMapper;

    @Test
    void contextStartsAndMapperReadsTheSchema() {
        DormLock lock = new DormLock();
        // A nanoTime biz id keeps this row apart from rows other tests leave in the shared
        // database.
        lock.setBizId(System.nanoTime());
        lock.setLockId(7);
        lock.setLockAlias("A-101");
        dormLockMapper.insertSelective(lock);
        assertNotNull(lock.getId());

        DormLock probe = new DormLock();
        probe.setBizId(lock.getBizId());
        assertEquals("A-101", dormLockMapper.selectOne(probe).getLockAlias());
    }
}
