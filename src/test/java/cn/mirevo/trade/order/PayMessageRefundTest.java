/*
 * Tests that messages from the payment service on pay_message settle approved order refunds: a
 * refund message for one paid back the same way and a transfer message for one paid out by
 * transfer. Each case builds a paid order, has a 90_000 refund approved so it waits for payment,
 * publishes the message, waits for the consume record, and checks the refund, the order and the
 * refund report. Whether the order was paid online decides the refund way, so the first case
 * inserts a completed online pay record.
 */
package cn.mirevo.trade.order;

import cn.mirevo.pay.business.dto.vo.PayMessageDto;
import cn.mirevo.pay.business.dto.vo.RefundDetailDto;
import cn.mirevo.pay.business.dto.vo.TransDetailDto;
import cn.mirevo.pay.business.enums.PayChannelType;
import cn.mirevo.pay.business.enums.PayTransChannelType;
import cn.mirevo.pay.business.enums.RefundDetailType;
import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.PayRecordBusinessTypeEnum;
import cn.mirevo.trade.common.enums.PaymentStatusEnum;
import cn.mirevo.trade.common.enums.RefundStatusEnum;
import cn.mirevo.trade.common.enums.RefundWayEnum;
import cn.mirevo.trade.dal.common.entity.MsgConsumeRecord;
import cn.mirevo.trade.dal.common.entity.PayChannel;
import cn.mirevo.trade.dal.common.mapper.MsgConsumeRecordMapper;
import cn.mirevo.trade.dal.common.mapper.PayChannelMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.PayRecord;
import cn.mirevo.trade.dal.order.mapper.PayRecordMapper;
import cn.mirevo.trade.dal.refund.entity.OrderRefund;
import cn.mirevo.trade.dal.refund.entity.OrderRefundReport;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundMapper;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundReportMapper;
import cn.mirevo.trade.refund.RefundOrderRefundTest;
import cn.mirevo.trade.refund.RefundTestBase;
import cn.mirevo.trade.sal.refund.service.OrderRefundService;
import com.alibaba.fastjson.JSON;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.listener.MessageListenerContainer;
import org.springframework.kafka.test.utils.ContainerTestUtils;

import javax.annotation.Resource;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

@TradeTest
class PayMessageRefundTest extends RefundTestBase {

    @Resource
    private OrderRefundService orderRefundService;
    @Resource
    private OrderRefundMapper orderRefundMapper;
    @Resource
    private OrderRefundReportMapper orderRefundReportMapper;
    @Resource
    private PayChannelMapper payChannelMapper;
    @Resource
    private PayRecordMapper payRecordMapper;
    @Resource
    private MsgConsumeRecordMapper msgConsumeRecordMapper;
    @Resource
    private KafkaTemplate<String, String> kafkaTemplate;
    @Resource
    private KafkaListenerEndpointRegistry kafkaListenerEndpointRegistry;

    /**
     * A paid order (paid online through the pay center, or not) refunded 90_000 of 100_000, approved and so sent
     * to the payment service.
     */
    private OrderRefund approvedRefund(boolean paidOnline) {
        // With an online pay record of the whole 100_000 in place, the refund is paid back the
        // same way; without one it is paid by transfer. The two asserts in the test confirm this.
        Order order = paidOrder(100_000L);
        if (paidOnline) {
            PayChannel payChannel = new PayChannel();
            payChannel.setBizId(user.getBizId());
            payChannel.setCorpId(user.getCorpId());
            payChannel.setName("微信扫码");
            payChannel.setChannelType(PayChannelType.WEIXIN_NATIVE.getValue());
            payChannel.setIsWeworkPayOnline(false);
            payChannelMapper.insertSelective(payChannel);
            PayRecord payRecord = new PayRecord();
            payRecord.setBizId(user.getBizId());
            payRecord.setCorpId(user.getCorpId());
            payRecord.setBusinessType(PayRecordBusinessTypeEnum.ORDER.getValue());
            payRecord.setBusinessDataId(order.getId());
            payRecord.setPayChannelId(payChannel.getId());
            payRecord.setAmount(100_000L);
            payRecord.setStatus(3);
            payRecordMapper.insertSelective(payRecord);
        }
        // Requests a 90_000 refund with 10_000 as the second amount of refundReq, then approves it
        // through its approve number. Approval is what moves it to waiting for payment.
        String refundNo = orderRefundService.add(RefundOrderRefundTest.refundReq(order.getOrderNo(), 90_000L, 10_000L)).getRefundNo();
        orderRefundService.updateApproveStatus(user.getCorpId(), orderRefundMapper.selectByRefundNo(refundNo).getApproveNo(),
                ApproveStatusEnum.PASSED.getValue());
        OrderRefund refund = orderRefundMapper.selectByRefundNo(refundNo);
        assertEquals(PaymentStatusEnum.WAIT_PAYMENT.getValue(), refund.getPaymentStatus().intValue());
        return refund;
    }

    /**
     * Publishes the message on pay_message as the payment service does, once the listener listens, and waits
     * until it is consumed.
     */
    private void publish(PayMessageDto message) throws Exception {
        // The message is sent only after every listener container subscribed to pay_message has
        // its partition assigned, so it is not sent before the listener can receive it.
        for (MessageListenerContainer container : kafkaListenerEndpointRegistry.getListenerContainers()) {
            if (Arrays.asList(container.getContainerProperties().getTopics()).contains("pay_message")) {
                ContainerTestUtils.waitForAssignment(container, 1);
            }
        }
        // A fresh unique id lets the consume record of this very message be found by topic and
        // tag.
        message.setUniqueId(UUID.randomUUID().toString());
        // get() blocks until the broker acknowledges the send, so the wait below starts only once
        // the message is on the topic.
        kafkaTemplate.send("pay_message", JSON.toJSONString(message)).get();
        await(() -> {
            MsgConsumeRecord record = msgConsumeRecordMapper.getByTopicAndUnqTag("pay_message", message.getUniqueId());
            // The wait ends once the record exists and has left status 1. Status 2 means the
            // message was consumed without error; otherwise the failure reason is shown as the
            // assertion message.
            return record != null && record.getStatus() != 1;
        });
        MsgConsumeRecord record = msgConsumeRecordMapper.getByTopicAndUnqTag("pay_message", message.getUniqueId());
        assertEquals(Integer.valueOf(2), record.getStatus(), record.getFailedReason());
    }

    /**
     * The refund is paid, its order refunded, and its refund report row carries the amount and channel paid out.
     */
    private void assertPaidOut(OrderRefund refund, String channelName) {
        assertEquals(PaymentStatusEnum.COMPLETED_PAYMENT.getValue(),
                orderRefundMapper.selectByRefundNo(refund.getRefundNo()).getPaymentStatus().intValue());
        assertEquals(RefundStatusEnum.REFUNDED.getValue(), orderMapper.selectByPrimaryKey(refund.getOrderId()).getRefundStatus().intValue());
        // Only report rows of this refund marked with this data tag are counted, and exactly one
        // is expected.
        List<OrderRefundReport> rows = orderRefundReportMapper.selectByOrderRefundNo(refund.getRefundNo(), "正确数据");
        assertEquals(1, rows.size());
        assertEquals(Long.valueOf(90_000L), rows.get(0).getRealRefundAmount());
        assertEquals(channelName, rows.get(0).getRefundChannelName());
    }

    /**
     * Refund and transfer: an approved order refund paid back the way it was paid (refund message,
     * OR_ refund number, details in yuan) and one paid out by transfer (transfer message) end paid and reported.
     */
    @Test
    void refundAndTransferMessagesPayOutOrderRefunds() throws Exception {
        signInNewCorp();
        OrderRefund byRefund = approvedRefund(true);
        assertEquals(RefundWayEnum.REFUND_THE_SAME_WAY.getValue(), byRefund.getRefundWay().intValue());
        RefundDetailDto detail = new RefundDetailDto();
        // The detail's amount is in yuan. 9 yuan corresponds to the 90_000 stored in the scaled
        // units, which assertPaidOut checks as the real refund amount.
        detail.setAmount(new BigDecimal("9"));
        detail.setType(RefundDetailType.REFUND.name());
        detail.setChannelType(PayChannelType.WEIXIN_NATIVE.getValue());
        detail.setSuccDate(new Date());
        detail.setRefundNum("R" + next());
        PayMessageDto refunded = new PayMessageDto();
        // The refund number with an OR_ prefix links the message to the order refund. The body is
        // a JSON list of refund details.
        refunded.setBizRefundNum("OR_" + byRefund.getRefundNo());
        refunded.setBody(JSON.toJSONString(Collections.singletonList(detail)));
        publish(refunded);
        assertPaidOut(byRefund, PayChannelType.WEIXIN_NATIVE.getDesc());

        OrderRefund byTransfer = approvedRefund(false);
        assertEquals(RefundWayEnum.TRANSFER.getValue(), byTransfer.getRefundWay().intValue());
        TransDetailDto trans = new TransDetailDto();
        trans.setTransAmount(new BigDecimal("9"));
        trans.setTransType(PayTransChannelType.PAY_TRANS_TYPE_ZJWSBANK_TO_CLIENT.getValue());
        trans.setTransNum("T" + next());
        trans.setSuccessTime(new Date());
        PayMessageDto transferred = new PayMessageDto();
        transferred.setBizTransNum("OR_" + byTransfer.getRefundNo());
        // A transfer message carries one transfer detail as a JSON object, not a list, under the
        // transfer number instead of the refund number.
        transferred.setBody(JSON.toJSONString(trans));
        publish(transferred);
        assertPaidOut(byTransfer, PayTransChannelType.PAY_TRANS_TYPE_ZJWSBANK_TO_CLIENT.getDesc());
    }
}
