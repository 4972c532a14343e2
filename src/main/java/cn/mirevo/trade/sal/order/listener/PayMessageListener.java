/*
 * Consumes payment-center Kafka messages and records each one through MsgConsumeRecordService. It
 * then dispatches the message to PayService as a refund, a transfer or a payment, depending on the
 * fields it carries. The acknowledgment is passed both to the consume wrapper and to each handler.
 */
package cn.mirevo.trade.sal.order.listener;

import cn.mirevo.pay.business.dto.vo.PayMessageDto;
import cn.mirevo.trade.sal.common.service.MsgConsumeRecordService;
import cn.mirevo.trade.sal.order.service.PayService;
import com.alibaba.fastjson.JSON;
import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.stereotype.Component;

import javax.annotation.Resource;

/**
 * 支付中心消息（支付成功、退款、转账）
 */
@Component
public class PayMessageListener {

    private static final Logger log = LoggerFactory.getLogger(PayMessageListener.class);

    @Resource
    private MsgConsumeRecordService msgConsumeRecordService;

    @Resource
    private PayService payService;

    @KafkaListener(topics = "${kafka.topic.pay_message}", containerFactory = "kafkaListenerContainerFactory")
    public void onMessage(ConsumerRecord<String, String> record, Acknowledgment ack) {
        // Logs the whole payload before any processing, so every delivery can be traced even if
        // handling fails.
        log.info("pay message, topic:{}, offset:{}, value:{}", record.topic(), record.offset(), record.value());
        // 按消息唯一id记录，已消费成功的不再处理
        msgConsumeRecordService.consume(record, ack, r -> {
            PayMessageDto payMessageDto = JSON.parseObject(r.value(), PayMessageDto.class);
            // A refund number takes priority over a transfer number, and a message with neither is
            // handled as a paid notification.
            if (StringUtils.isNotBlank(payMessageDto.getBizRefundNum())) {
                payService.handleRefundMsg(payMessageDto, r, ack);
            } else if (StringUtils.isNotBlank(payMessageDto.getBizTransNum())) {
                payService.handleTransMsg(payMessageDto, r, ack);
            } else {
                payService.handlePaidMsg(payMessageDto, r, ack);
            }
        });
    }
}
