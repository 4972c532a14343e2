/*
 * Records each Kafka message's consumption so that repeated deliveries are counted and a message
 * already handled successfully is not handled again. recordMsg finds or creates the record under a
 * Redis lock keyed by topic and the payload's unique id. consume calls recordMsg, then under a
 * second lock keyed by record id checks the stored status, runs the caller's handler, stores
 * success or failure and acknowledges the offset. Both locks are released in finally blocks.
 */
package cn.mirevo.trade.sal.common.service.impl;

import cn.mirevo.pay.business.dto.vo.PayMessageDto;
import cn.mirevo.pay.business.event.PayEvent;
import cn.mirevo.trade.common.utils.RedisDistributedLock;
import cn.mirevo.trade.dal.common.entity.MsgConsumeRecord;
import cn.mirevo.trade.dal.common.mapper.MsgConsumeRecordMapper;
import cn.mirevo.trade.sal.common.enums.ConsumeStatusEnum;
import cn.mirevo.trade.sal.common.service.MsgConsumeRecordService;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.Objects;
import java.util.function.Consumer;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.stereotype.Service;
import org.springframework.util.DigestUtils;

@Service
public class MsgConsumeRecordServiceImpl implements MsgConsumeRecordService {

    private static final Logger log = LoggerFactory.getLogger(MsgConsumeRecordServiceImpl.class);

    /**
     * Filled with topic and unique id, for example "msgConsumeRecord:pay:u1". consume fills it
     * with "consume" and the record id instead.
     */
    private static final String MSG_CONSUME_RECORD_LOCK = "msgConsumeRecord:%s:%s";

    @Resource
    private RedisDistributedLock distributedLock;
    @Resource
    private MsgConsumeRecordMapper msgConsumeRecordMapper;
    @Value("${kafka.topic.pay_message}")
    private String payMsgTopic;
    @Value("${kafka.topic.pay_event}")
    private String payEventTopic;

    @Override
    public MsgConsumeRecord recordMsg(ConsumerRecord consumerRecord) {
        // Any record's value is read as text, and its MD5 is stored with the new record.
        String content = consumerRecord.value().toString();
        String topic = consumerRecord.topic();
        String uniqId = "";
        // Only the pay-message and pay-event topics yield a unique id. Any other topic keeps an
        // empty one, so all of that topic's messages share one lock key and one record.
        if (payMsgTopic.equals(topic)) {
            PayMessageDto payMessageDto = JSON.parseObject(content, PayMessageDto.class);
            uniqId = payMessageDto.getUniqueId();
        } else if (payEventTopic.equals(topic)) {
            PayEvent payEvent = JSON.parseObject(content, PayEvent.class);
            uniqId = payEvent.getUniqueId();
        }
        String key = String.format(MSG_CONSUME_RECORD_LOCK, consumerRecord.topic(), uniqId);
        // The lock serializes concurrent deliveries of the same message, so only one of them
        // inserts and the others find the row.
        distributedLock.lock(key, "", 3, 120L, 3000L);
        try {
            MsgConsumeRecord msgConsumeRecord = msgConsumeRecordMapper.getByTopicAndUnqTag(consumerRecord.topic(), uniqId);
            if (Objects.nonNull(msgConsumeRecord)) {
                // A repeat delivery only raises the receive count. The stored content and status
                // are left as they are.
                msgConsumeRecordMapper.incRecvCountById(msgConsumeRecord.getId());
            } else {
                msgConsumeRecord = new MsgConsumeRecord();
                msgConsumeRecord.setTopic(consumerRecord.topic());
                msgConsumeRecord.setContent(content);
                msgConsumeRecord.setUnqTag(uniqId);
                msgConsumeRecord.setStatus(ConsumeStatusEnum.UNCONSUME.getValue());
                msgConsumeRecord.setFailedReason("");
                msgConsumeRecord.setRecvCount(1);
                msgConsumeRecord.setMd5Str(DigestUtils.md5DigestAsHex(content.getBytes()));
                Date now = new Date();
                msgConsumeRecord.setCreateTime(now);
                msgConsumeRecord.setUpdateTime(now);
                msgConsumeRecordMapper.insertSelective(msgConsumeRecord);
            }
            return msgConsumeRecord;
        } finally {
            distributedLock.unlock(key);
        }
    }

    @Override
    public void updateConsumeStatus(MsgConsumeRecord msgConsumeRecord) {
        msgConsumeRecordMapper.updateConsumeStatus(msgConsumeRecord);
    }

    /**
     * Any exception from recordMsg or the locks propagates before the offset is acknowledged.
     */
    @Override
    public void consume(ConsumerRecord<String, String> record, Acknowledgment ack, Consumer<ConsumerRecord<String, String>> handler) {
        MsgConsumeRecord msgConsumeRecord = recordMsg(record);
        // 同一条消息同时投递多次时，状态判断和处理也要在锁内
        String key = String.format(MSG_CONSUME_RECORD_LOCK, "consume", msgConsumeRecord.getId());
        distributedLock.lock(key, "", 3, 120L, 3000L);
        try {
            // The record is re-read inside the lock so that a status set by another delivery that
            // finished first is seen.
            msgConsumeRecord = msgConsumeRecordMapper.selectByPrimaryKey(msgConsumeRecord.getId());
            // A message already marked as consumed is acknowledged without running the handler
            // again.
            if (Objects.equals(ConsumeStatusEnum.CONSUME_SUCC.getValue(), msgConsumeRecord.getStatus())) {
                log.info("message already consumed, topic:{}, unqTag:{}", record.topic(), msgConsumeRecord.getUnqTag());
                ack.acknowledge();
                return;
            }
            try {
                handler.accept(record);
                msgConsumeRecord.setStatus(ConsumeStatusEnum.CONSUME_SUCC.getValue());
                msgConsumeRecord.setFailedReason("");
            } catch (Exception e) {
                log.error("handle message failed, topic:{}, unqTag:{}", record.topic(), msgConsumeRecord.getUnqTag(), e);
                msgConsumeRecord.setStatus(ConsumeStatusEnum.CONSUME_FAILED.getValue());
                msgConsumeRecord.setFailedReason(StringUtils.defaultString(e.getMessage(), e.getClass().getName()));
            }
            msgConsumeRecord.setUpdateTime(new Date());
            updateConsumeStatus(msgConsumeRecord);
            // The offset is acknowledged after both success and failure, so a failed message is
            // recorded only through its stored status.
            ack.acknowledge();
        } finally {
            distributedLock.unlock(key);
        }
    }
}
