/*
 * Wraps the injected string-keyed KafkaTemplate for sending, creates consumers from the injected
 * ConsumerFactory, and declares the listener container factory used by @KafkaListener methods. The
 * constructor replaces the template's producer listener with one that forwards each send result to
 * the delegate last given to setProducerListener, and always logs failures. Sends made through the
 * same template elsewhere therefore report to that listener too.
 */
package cn.mirevo.trade.common.utils;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory;
import org.springframework.kafka.config.KafkaListenerContainerFactory;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.support.ProducerListener;
import org.springframework.kafka.support.SendResult;
import org.springframework.stereotype.Component;
import org.springframework.util.concurrent.ListenableFuture;

/**
 * @desc KafkaClient
 **/
@Component
public class KafkaClientUtils {

    private static final Logger log = LoggerFactory.getLogger(KafkaClientUtils.class);

    private KafkaTemplate<String, String> kafkaTemplate;
    /**
     * Delegate read by the template callback on every send. It stays null until
     * setProducerListener is called, and until then failures are only logged.
     */
    private ProducerListener<String, String> producerListener;

    @Autowired
    private ConsumerFactory<String, String> consumerFactory;

    /**
     * Runs once when Spring builds the bean. Setting the template's producer listener here drops
     * whatever listener the template had before.
     */
    @Autowired
    public KafkaClientUtils(KafkaTemplate<String, String> kafkaTemplate) {
        this.kafkaTemplate = kafkaTemplate;
        this.kafkaTemplate.setProducerListener(new ProducerListener<String, String>() {
            @Override
            public void onSuccess(String topic, Integer partition, String key, String value, RecordMetadata recordMetadata) {
                // This check is needed because the callback can fire before any delegate has been
                // set.
                if (producerListener != null) {
                    producerListener.onSuccess(topic, partition, key, value, recordMetadata);
                }
            }
            @Override
            public void onError(String topic, Integer partition, String key, String value, Exception exception) {
                if (producerListener != null) {
                    producerListener.onError(topic, partition, key,value, exception);
                }
                // Logged whether or not a delegate exists, so no failure goes unrecorded. The
                // message value is left out of the log.
                log.error("Kafka send message on error topic: {}, partition: {}, key: {}, exception: {}"
                        , topic, partition, key, exception
                );
            }
        });
    }

    /**
     * Null is rejected, so callers cannot clear the delegate. A later call replaces the earlier
     * one.
     */
    public void setProducerListener(ProducerListener<String, String> producerListener) {
        if (producerListener == null){
            throw new IllegalArgumentException("ProducerListener must not be null");
        }
        this.producerListener = producerListener;
    }

    /**
     * Sending is asynchronous. The returned future completes later, and broker-side failures
     * arrive through the producer listener or the future. This catch only sees exceptions that
     * send throws synchronously.
     */
    public ListenableFuture<SendResult<String, String>> sendMessage(String topic, String key, String data) {
        try {
            return kafkaTemplate.send(topic, key, data);
        } catch (Exception e) {
            log.error("sendMessage exception, e:{}, topic:{}  ", e, topic);
            // Rethrown after logging so that the caller still sees the failure.
            throw e;
        }
    }

    /**
     * Each call creates a new consumer with the factory's configured group and client id. The
     * caller owns it and must close it.
     */
    public Consumer<String, String> buildConsumer() {
        return consumerFactory.createConsumer();
    }

    /**
     * Uses groupId in place of the configured group, and appends clientIdSuffix to the configured
     * client id.
     */
    public Consumer<String, String> buildConsumer(String groupId, String clientIdSuffix) {
        return consumerFactory.createConsumer(groupId, clientIdSuffix);
    }

    // 返回kafkaListenerContainerFactory，用于参数传递 @kafkaListener(containerFactory)用
    @Bean
    public KafkaListenerContainerFactory<ConcurrentMessageListenerContainer<String, String>> kafkaListenerContainerFactory() {
        ConcurrentKafkaListenerContainerFactory<String, String> factory
                = new ConcurrentKafkaListenerContainerFactory<>();
        factory.setConsumerFactory(consumerFactory);
        // Each listener invocation receives one record, not a list.
        factory.setBatchListener(false);
        // With MANUAL_IMMEDIATE, an offset is committed at the moment the listener calls
        // Acknowledgment.acknowledge(). Records a listener never acknowledges stay uncommitted.
        factory.getContainerProperties().setAckMode(ContainerProperties.AckMode.MANUAL_IMMEDIATE);
        return factory;
    }

}
