package cn.mirevo.trade.sal.common.service;

import cn.mirevo.trade.dal.common.entity.MsgConsumeRecord;

import org.apache.kafka.clients.consumer.ConsumerRecord;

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
}
