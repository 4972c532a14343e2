package cn.mirevo.trade.sal.common.service;

import cn.mirevo.trade.dal.common.entity.MsgConsumeRecord;

import java.util.function.Consumer;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.springframework.kafka.support.Acknowledgment;

/**
 * 消息消费记录
 */
public interface MsgConsumeRecordService {
    /**
     * 记录消息
     *
     * @param record
     */
    MsgConsumeRecord recordMsg(ConsumerRecord<String, String> record);

    /**
     * 更新消息消费状态
     *
     * @param msgConsumeRecord
     */
    void updateConsumeStatus(MsgConsumeRecord msgConsumeRecord);

    /**
     * 记录消息后交给处理方（已消费成功的不再处理），再记下消费结果并确认
     *
     * @param record
     * @param ack
     * @param handler
     */
    void consume(ConsumerRecord<String, String> record, Acknowledgment ack, Consumer<ConsumerRecord<String, String>> handler);
}
