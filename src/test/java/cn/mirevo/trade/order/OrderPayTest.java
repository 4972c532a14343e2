/*
 * Tests payment collection through the PayTestBase helpers. paySetting opens the pay center,
 * payChannel adds a channel, addOrder adds an order with a total, pay starts a collection and
 * order reads the order back. Each test builds its own order of 1_000_000, pays part or all of it
 * and checks the PayRecord and order statuses. The last test uses the Redis lock directly to check
 * what happens when one holder's lock expires and another caller takes the key.
 */
package cn.mirevo.trade.order;

import cn.mirevo.pay.business.service.PayOrderServiceStandIn;
import cn.mirevo.trade.common.dto.IdDto;
import cn.mirevo.trade.common.utils.RedisDistributedLock;
import cn.mirevo.trade.dal.common.entity.PayChannel;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.PayRecord;
import com.kuaike.common.exception.BusinessException;
import cn.mirevo.trade.TradeTest;
import org.junit.jupiter.api.Test;

import javax.annotation.Resource;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TradeTest
class OrderPayTest extends PayTestBase {

    @Resource
    private RedisDistributedLock distributedLock;

    @Resource
    private PayOrderServiceStandIn payOrderServiceStandIn;

    /**
     * Wraps an id in an IdDto, the request type that getPayStatus and cancel take.
     */
    private static IdDto id(Long id) {
        IdDto idDto = new IdDto();
        idDto.setId(id);
        return idDto;
    }

    /**
     * A pay-center order for an order (unpaid), its status polled, then cancelled.
     */
    @Test
    void payPollAndCancel() {
        // paySetting has to come before pay; payRefuses shows that without it the collection is
        // refused with 未开通支付.
        paySetting();
        PayChannel wechat = payChannel("微信扫码", 2);
        String orderNo = addOrder(1_000_000L);

        PayRecord payRecord = pay(orderNo, 300_000L, wechat);
        // A new online collection is left at status 2 until the pay center reports payment.
        assertEquals(Integer.valueOf(2), payRecord.getStatus());
        assertFalse(payRecord.getOutTradeNum().isEmpty());
        // 扫码支付：支付中心的支付页即付款码
        assertEquals(PayOrderServiceStandIn.PAY_PAGE + payRecord.getOutTradeNum(),
                payRecordMapper.selectByPrimaryKey(payRecord.getId()).getPayEnterCode());
        // getPayStatus puts the record's status in the id field of its result.
        assertEquals(Long.valueOf(2L), payService.getPayStatus(id(payRecord.getId())).getId());

        // Cancelling an unpaid record returns 5, and the record stores the canceller's id.
        assertEquals(Long.valueOf(5L), payService.cancel(id(payRecord.getId()), user.getId()).getId());
        PayRecord cancelled = payRecordMapper.selectByPrimaryKey(payRecord.getId());
        assertEquals(Integer.valueOf(5), cancelled.getStatus());
        assertEquals(user.getId(), cancelled.getCancelId());
        // Nothing was paid, so the order's pay status goes back to 1.
        assertEquals(Integer.valueOf(1), order(orderNo).getPayStatus());
    }

    /**
     * Pay records still unpaid after close.pay.interval minutes are closed.
     */
    @Test
    void closeOverdueUnpaidRecords() {
        paySetting();
        PayChannel wechat = payChannel("微信扫码", 2);
        PayRecord overdue = pay(addOrder(1_000_000L), 300_000L, wechat);
        PayRecord recent = pay(addOrder(1_000_000L), 300_000L, wechat);
        PayRecord back = new PayRecord();
        back.setId(overdue.getId());
        // Sets the record's creation time 31 minutes (1,860,000 ms) back, so it counts as overdue
        // under any close.pay.interval below 31 minutes, while the record just made does not.
        back.setCreateTime(new Date(System.currentTimeMillis() - 31 * 60 * 1000L));
        // The selective update writes only the non-null field, so only createTime changes.
        payRecordMapper.updateByPrimaryKeySelective(back);

        // Current time is passed as the reference time, and each record's age is measured against
        // it.
        payService.closeOverTimeNotPayRecords(new Date());

        assertEquals(Integer.valueOf(5), payRecordMapper.selectByPrimaryKey(overdue.getId()).getStatus());
        assertEquals(Integer.valueOf(2), payRecordMapper.selectByPrimaryKey(recent.getId()).getStatus());
    }

    /**
     * Offline collections are paid at once and move the order from part paid to paid; a pay order the payer
     * has paid is finished, not closed, when it is cancelled.
     */
    @Test
    void paymentsAddUpToPaid() {
        paySetting();
        PayChannel cash = payChannel("现金", 0);
        PayChannel wechat = payChannel("微信扫码", 2);
        String orderNo = addOrder(1_000_000L);

        // A cash collection is paid at once, at status 3.
        assertEquals(Integer.valueOf(3), pay(orderNo, 400_000L, cash).getStatus());
        Order partPaid = order(orderNo);
        assertEquals(Long.valueOf(400_000L), partPaid.getPaidAmount());
        // 400_000 of 1_000_000 paid leaves the order at pay status 4.
        assertEquals(Integer.valueOf(4), partPaid.getPayStatus());

        PayRecord online = pay(orderNo, 600_000L, wechat);
        // After markPaid the pay center reports this collection as paid.
        payOrderServiceStandIn.markPaid(online.getOutTradeNum());
        // Because the pay center has it as paid, cancel finishes the record and returns 3 instead
        // of closing it.
        assertEquals(Long.valueOf(3L), payService.cancel(id(online.getId()), user.getId()).getId());
        Order paid = order(orderNo);
        // 400_000 + 600_000 = 1_000_000 is the order total, so the order moves to pay status 3.
        assertEquals(Long.valueOf(1_000_000L), paid.getPaidAmount());
        assertEquals(Integer.valueOf(3), paid.getPayStatus());
        assertEquals(Integer.valueOf(3), payRecordMapper.selectByPrimaryKey(online.getId()).getStatus());
    }

    /**
     * A collection is refused while another is paying, for an unknown channel, and when the corp has not opened
     * the pay center.
     */
    @Test
    void payRefuses() {
        PayChannel wechat = payChannel("微信扫码", 2);
        String orderNo = addOrder(1_000_000L);
        // pay is attempted before paySetting, so the corp has not opened the pay center yet.
        BusinessException notOpened = assertThrows(BusinessException.class, () -> pay(orderNo, 100_000L, wechat));
        assertTrue(notOpened.getMessage().contains("未开通支付"), notOpened.getMessage());

        PayChannel unknown = new PayChannel();
        // A channel id of -1 matches no channel row.
        unknown.setId(-1L);
        assertThrows(BusinessException.class, () -> pay(orderNo, 100_000L, unknown));

        paySetting();
        pay(orderNo, 100_000L, wechat);
        // The first collection is still unpaid, so a second one on the same order is refused.
        BusinessException paying = assertThrows(BusinessException.class, () -> pay(orderNo, 100_000L, wechat));
        assertTrue(paying.getMessage().contains("进行中的支付单"), paying.getMessage());
    }

    /**
     * The lock that collections take: when its holder runs past the expiry and another caller takes it, the first
     * holder's unlock leaves the other caller's lock in place.
     */
    @Test
    void unlockAfterExpiryKeepsTheNextHoldersLock() throws InterruptedException {
        // Uses the same key prefix as collections; fresh() makes the key unique to this run.
        String key = "paying_record_" + fresh();
        distributedLock.lock(key, "", 0, 1L, 100L);
        // The 1.5-second sleep outlasts the first lock's expiry, so the key is free again.
        Thread.sleep(1_500L);
        Thread other = new Thread(() -> distributedLock.lock(key, "", 0, 60L, 100L));
        other.start();
        // join makes sure the other thread holds the lock before the main thread unlocks.
        other.join();
        distributedLock.unlock(key);
        // The main thread's unlock left the other thread's lock in place, so taking the key again
        // fails.
        assertThrows(BusinessException.class, () -> distributedLock.lock(key, "", 0, 60L, 100L));
    }
}
