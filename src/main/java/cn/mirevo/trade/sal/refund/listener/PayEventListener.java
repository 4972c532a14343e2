/*
 * Consumes payment-center events from Kafka and routes each to the business service that owns it.
 * The event's refund number, or its transfer number when that is blank, starts with a type mark.
 * dispatch finds the matching RefundPaymentBusinessTypeEnum, strips the mark and hands the rest,
 * with the record, ack and event, to that type's service. Each record is run through
 * MsgConsumeRecordService, which is given the ack together with the handler.
 */
package cn.mirevo.trade.sal.refund.listener;

import cn.mirevo.pay.business.event.PayEvent;
import cn.mirevo.trade.common.enums.RefundPaymentBusinessTypeEnum;
import cn.mirevo.trade.sal.adjust.service.AdjustService;
import cn.mirevo.trade.sal.approval.service.ApprovalService;
import cn.mirevo.trade.sal.common.service.MsgConsumeRecordService;
import cn.mirevo.trade.sal.refund.service.DiscountRefundService;
import cn.mirevo.trade.sal.refund.service.OrderRefundService;
import cn.mirevo.trade.sal.refund.service.RefundPriceSpreadService;

import com.alibaba.fastjson.JSON;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.stereotype.Component;

/**
 * 支付中心事件（退款/转账审核、账户有误、标记打款），按业务单号的标识分发给各业务
 */
@Component
public class PayEventListener {

    private static final Logger log = LoggerFactory.getLogger(PayEventListener.class);

    @Resource
    private MsgConsumeRecordService msgConsumeRecordService;
    @Resource
    private OrderRefundService orderRefundService;
    @Resource
    private DiscountRefundService discountRefundService;
    @Resource
    private RefundPriceSpreadService refundPriceSpreadService;
    @Resource
    private AdjustService adjustService;
    @Resource
    private ApprovalService approvalService;

    @KafkaListener(topics = "${kafka.topic.pay_event}", containerFactory = "kafkaListenerContainerFactory")
    public void onPayEvent(ConsumerRecord<String, String> record, Acknowledgment ack) {
        msgConsumeRecordService.consume(record, ack, r -> {
            PayEvent payEvent = JSON.parseObject(r.value(), PayEvent.class);
            // The refund number wins, and the transfer number is used only when the refund number
            // is null, empty or whitespace, so the result can still be blank.
            String bizNum = StringUtils.defaultIfBlank(payEvent.getBizRefundNum(), payEvent.getBizTransNum());
            dispatch(bizNum, r, ack, payEvent);
        });
    }

    private void dispatch(String bizNum, ConsumerRecord<String, String> record, Acknowledgment ack, PayEvent payEvent) {
        // A blank number cannot match any mark, so the event is only logged and no service is
        // called.
        if (StringUtils.isBlank(bizNum)) {
            log.warn("pay event without business number: {}", record.value());
            return;
        }
        // Constants are tried in declaration order and the first matching prefix wins, so a mark
        // that starts another mark must be declared after it.
        for (RefundPaymentBusinessTypeEnum type : RefundPaymentBusinessTypeEnum.values()) {
            if (!bizNum.startsWith(type.getMark())) {
                continue;
            }
            // 业务侧按不带标识的编号处理
            String no = bizNum.substring(type.getMark().length());
            switch (type) {
                case ORDER_REFUND:
                    orderRefundService.handlePayEvent(no, record, ack, payEvent);
                    break;
                case ORDER_FOR_DISCOUNT_REFUND:
                    discountRefundService.handlePayEvent(no, record, ack, payEvent);
                    break;
                case PRICE_SPREAD:
                    refundPriceSpreadService.handlePayEvent(no, record, ack, payEvent);
                    break;
                case ADJUST_REFUND:
                    adjustService.handlePayEvent(no, record, ack, payEvent);
                    break;
                case APPROVAL:
                    approvalService.handlePayEvent(no, record, ack, payEvent);
                    break;
                // A matched type with no case here is dropped silently, because the return below
                // still runs and the event is neither handled nor logged.
                default:
                    break;
            }
            return;
        }
        // Reached only when no mark prefixes the number, and such events are treated as belonging
        // to another system.
        log.info("pay event of another system ignored, bizNum:{}", bizNum);
    }
}
