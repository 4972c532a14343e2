/*
 * Tests that a payment on an order is published to the trade_order Kafka topic: a cash payment is
 * made, then a throwaway consumer reads the topic of the embedded broker from the start until the
 * message for this order shows up. The message is checked for trade type, amount, channel name and
 * order price.
 */
package cn.mirevo.trade.order;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.dal.common.entity.PayChannel;
import cn.mirevo.trade.sal.order.dto.TradeOrderMsg;
import com.alibaba.fastjson.JSON;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;

import javax.annotation.Resource;
import java.time.Duration;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

@TradeTest
class OrderSyncCrmTest extends PayTestBase {

    @Resource
    private EmbeddedKafkaBroker embeddedKafkaBroker;

    /**
     * A payment of an order is published to CRM on kafka.topic.trade_order.
     */
    @Test
    void paymentPublishedToCrm() {
        // A cash channel is paid at once and needs no pay-center setting, so this test does not
        // call paySetting.
        PayChannel cash = payChannel("现金", 0);
        String orderNo = addOrder(1_000_000L);
        pay(orderNo, 400_000L, cash);

        // A fresh group id with auto-commit off has no stored offsets. With "earliest", the
        // consumer therefore reads messages published before it subscribed, including this
        // payment's.
        Map<String, Object> props = KafkaTestUtils.consumerProps("order-crm-" + fresh(), "false", embeddedKafkaBroker);
        props.put("auto.offset.reset", "earliest");
        TradeOrderMsg found = null;
        try (Consumer<String, String> consumer = new DefaultKafkaConsumerFactory<String, String>(props).createConsumer()) {
            embeddedKafkaBroker.consumeFromAnEmbeddedTopic(consumer, "trade_order");
            // The loop polls for up to 30 seconds in 500 ms steps. Messages for other orders on
            // the shared topic are skipped by comparing order numbers.
            long deadline = System.currentTimeMillis() + 30_000L;
            while (found == null && System.currentTimeMillis() < deadline) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
                    TradeOrderMsg msg = JSON.parseObject(record.value(), TradeOrderMsg.class);
                    if (orderNo.equals(msg.getOrderNo())) {
                        found = msg;
                    }
                }
            }
        }
        assertNotNull(found);
        assertEquals(Integer.valueOf(0), found.getTradeType());
        // Amounts in the message are Integers in the same scaled units as the order: 400_000 paid
        // of a 1_000_000 order price.
        assertEquals(Integer.valueOf(400_000), found.getTradeAmount());
        assertEquals("现金", found.getTradeChannel());
        assertEquals(Integer.valueOf(1_000_000), found.getOrderPrice());
    }
}
