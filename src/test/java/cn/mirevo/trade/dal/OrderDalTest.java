/*
 * Round-trips an order and a pay record through their mappers. The order is inserted, then read
 * back by primary key with its period and default isDeleted checked. A pay record pointing at the
 * order's generated id is then found by an example query.
 */
package cn.mirevo.trade.dal;

import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.PayRecord;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.PayRecordMapper;
import org.junit.jupiter.api.Test;
import cn.mirevo.trade.TradeTest;

import javax.annotation.Resource;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

@TradeTest
class OrderDalTest {

    @Resource
    private OrderMapper orderMapper;

    @Resource
    private PayRecordMapper payRecordMapper;

    @Test
    void storesAndReadsOrderAndPayRecord() {
        long bizId = System.nanoTime();
        Order order = new Order();
        order.setBizId(bizId);
        order.setCorpId("corp-dal");
        order.setOrderNo("DAL" + bizId);
        order.setPeriod(2024);
        order.setTotalAmount(1_000_000L);
        order.setCreateTime(new Date());
        orderMapper.insertSelective(order);
        // The pay record below references this generated id, so insertSelective must fill it in.
        assertNotNull(order.getId());

        Order read = orderMapper.selectByPrimaryKey(order.getId());
        assertEquals(order.getOrderNo(), read.getOrderNo());
        assertEquals(Integer.valueOf(2024), read.getPeriod());
        // isDeleted is never set here, so the expected 0 must come from a default applied on
        // insert.
        assertEquals(Integer.valueOf(0), read.getIsDeleted());

        PayRecord payRecord = new PayRecord();
        payRecord.setBizId(bizId);
        payRecord.setCorpId("corp-dal");
        payRecord.setBusinessType(1);
        payRecord.setBusinessDataId(order.getId());
        // Amounts are plain longs; 500,000 is half the order total of 1,000,000.
        payRecord.setAmount(500_000L);
        payRecord.setStatus(0);
        payRecordMapper.insertSelective(payRecord);
        assertNotNull(payRecord.getId());

        // The probe sets only businessDataId, and select matches on it; because the order id is
        // new, exactly one record comes back.
        PayRecord probe = new PayRecord();
        probe.setBusinessDataId(order.getId());
        List<PayRecord> records = payRecordMapper.select(probe);
        assertEquals(1, records.size());
        assertEquals(Long.valueOf(500_000L), records.get(0).getAmount());
    }
}
