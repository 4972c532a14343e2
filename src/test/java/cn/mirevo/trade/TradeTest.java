package cn.mirevo.trade;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.kafka.test.context.EmbeddedKafka;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The one test configuration: the application started from its start class, with an embedded Kafka broker
 * in place of 127.0.0.1:9092, so that every test class shares one context.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@SpringBootTest(classes = TradeApplication.class)
@EmbeddedKafka(partitions = 1, topics = {"pay_message", "pay_event", "trade_order", "order_join_class"},
        bootstrapServersProperty = "spring.kafka.bootstrap-servers")
public @interface TradeTest {
}
