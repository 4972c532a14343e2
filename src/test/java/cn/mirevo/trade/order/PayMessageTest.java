/*
 * Tests the handling of pay-center messages on the Kafka topic pay_message. Each message is
 * recorded in a MsgConsumeRecord row keyed by topic and unique id, with a status and a receive
 * count. The first test publishes real messages and polls the record until the listener has
 * handled them. The second calls MsgConsumeRecordService.consume directly from two threads at
 * once, with one shared ConsumerRecord.
 */
package cn.mirevo.trade.order;

import cn.mirevo.pay.business.dto.vo.PayMessageDto;
import cn.mirevo.pay.business.service.PayOrderServiceStandIn;
import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.dal.common.entity.MsgConsumeRecord;
import cn.mirevo.trade.dal.common.entity.PayChannel;
import cn.mirevo.trade.dal.common.mapper.MsgConsumeRecordMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.PayRecord;
import cn.mirevo.trade.sal.common.service.MsgConsumeRecordService;
import com.alibaba.fastjson.JSON;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.core.KafkaTemplate;

import javax.annotation.Resource;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;

@TradeTest
class PayMessageTest extends PayTestBase {

    @Resource
    private KafkaTemplate<String, String> kafkaTemplate;
    @Resource
    private PayOrderServiceStandIn payOrderServiceStandIn;
    @Resource
    private MsgConsumeRecordMapper msgConsumeRecordMapper;
    @Resource
    private MsgConsumeRecordService msgConsumeRecordService;

    /**
     * orderNum carries the pay record's outTradeNum; the send is asynchronous, so callers poll for
     * the consume record.
     */
    private void publish(String orderNum, String uniqueId) {
        PayMessageDto message = new PayMessageDto();
        message.setOrderNum(orderNum);
        message.setUniqueId(uniqueId);
        kafkaTemplate.send("pay_message", JSON.toJSONString(message));
    }

    private MsgConsumeRecord consumed(String uniqueId) {
        return msgConsumeRecordMapper.getByTopicAndUnqTag("pay_message", uniqueId);
    }

    /**
     * The pay center's paid message makes the pay record paid and the order paid; the same
     * message again (same unique id) is recorded but not applied twice.
     */
    @Test
    void paidMessageOnceOnly() throws InterruptedException {
        paySetting();
        PayChannel wechat = payChannel("微信扫码", 2);
        String orderNo = addOrder(1_000_000L);
        // The collection covers the whole 1_000_000, so one handled message should leave the order
        // paid in full.
        PayRecord payRecord = pay(orderNo, 1_000_000L, wechat);
        payOrderServiceStandIn.markPaid(payRecord.getOutTradeNum());

        String uniqueId = "msg-" + fresh();
        publish(payRecord.getOutTradeNum(), uniqueId);
        // The record is read twice in the condition, so the null check comes first; status 2 is
        // the state the test waits for before reading the order.
        CorpTestBase.await(() -> consumed(uniqueId) != null && consumed(uniqueId).getStatus() == 2);
        assertEquals(Integer.valueOf(3), payRecordMapper.selectByPrimaryKey(payRecord.getId()).getStatus());
        Order paid = order(orderNo);
        assertEquals(Long.valueOf(1_000_000L), paid.getPaidAmount());
        assertEquals(Integer.valueOf(3), paid.getPayStatus());

        publish(payRecord.getOutTradeNum(), uniqueId);
        // The repeat delivery only raises the receive count to 2.
        CorpTestBase.await(() -> consumed(uniqueId).getRecvCount() == 2);
        // The paid amount stays 1_000_000 rather than 2_000_000, so the repeat was not applied.
        assertEquals(Long.valueOf(1_000_000L), order(orderNo).getPaidAmount());
    }

    /**
     * The same message delivered twice at once, to two consumers, is handled once (the handling outlasts the wait
     * for the record lock).
     */
    @Test
    void messageDeliveredTwiceAtOnceIsHandledOnce() throws InterruptedException {
        PayMessageDto message = new PayMessageDto();
        message.setUniqueId("msg-" + fresh());
        // The record sits at partition 0 and offset 0 with a null key, and its body carries only
        // the unique id, which is all that deduplication needs here.
        ConsumerRecord<String, String> record = new ConsumerRecord<>("pay_message", 0, 0L, null, JSON.toJSONString(message));
        AtomicInteger handled = new AtomicInteger();
        // The handler counts each run and then sleeps for four seconds, so the second delivery is
        // still waiting while the first holds the record.
        Runnable delivery = () -> msgConsumeRecordService.consume(record, () -> { }, r -> {
            handled.incrementAndGet();
            try {
                Thread.sleep(4_000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        Thread other = new Thread(delivery);
        other.start();
        // One delivery runs on the other thread and one on the main thread, so both hit the same
        // unique id at once.
        delivery.run();
        other.join();
        // Only one of the two deliveries reached the handler.
        assertEquals(1, handled.get());
    }
}
