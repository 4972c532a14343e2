/*
 * Builds trade messages for one order and publishes each one as a JSON string to a single Kafka
 * topic. Each message carries one payment or refund source. Both methods load the order with its
 * course and fill a base message with the buyer, order, price and SKU fields. They then copy that
 * base into messages that add a trade number, channel, amount and time. paidSyncToCrm sends
 * tradeType 0 messages, and refundedSyncToCrm sends tradeType 1 messages.
 */
package cn.mirevo.trade.sal.order.service.impl;

import cn.mirevo.trade.common.enums.PayRecordBusinessTypeEnum;
import cn.mirevo.trade.common.enums.PayStatusEnum;
import cn.mirevo.trade.common.enums.RefundTransferEnum;
import cn.mirevo.trade.dal.common.entity.PayChannel;
import cn.mirevo.trade.dal.common.mapper.PayChannelMapper;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.order.dto.OrderQueryResult;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderForDiscount;
import cn.mirevo.trade.dal.order.entity.PayRecord;
import cn.mirevo.trade.dal.order.mapper.OrderDiscountMapper;
import cn.mirevo.trade.dal.order.mapper.OrderForDiscountMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.refund.entity.OrderRefund;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundMapper;
import cn.mirevo.trade.sal.order.dto.TradeOrderMsg;
import cn.mirevo.trade.sal.order.service.TradeSyncService;

import com.kuaike.common.utils.JsonUtil;

import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;

@Service
public class TradeSyncServiceImpl implements TradeSyncService {
    private static final Logger log = LoggerFactory.getLogger(TradeSyncServiceImpl.class);

    /**
     * Property-supplied topic; every send in this class goes to it without a message key.
     */
    @Value("${kafka.topic.trade_order}")
    private String topic;

    @Resource
    private OrderMapper orderMapper;
    @Resource
    private OrderRefundMapper orderRefundMapper;
    @Resource
    private CourseMapper courseMapper;
    @Resource
    private OrderDiscountMapper orderDiscountMapper;
    @Resource
    private OrderForDiscountMapper orderForDiscountMapper;
    @Resource
    private KafkaTemplate<String, String> kafkaTemplate;
    @Resource
    private PayChannelMapper payChannelMapper;

    @Override
    public void paidSyncToCrm(String corpId, Long orderId, PayRecord payRecord) {
        log.info("paidSyncToCrm,corpId:{},orderId:{},payRecord:{}", corpId, orderId, payRecord);
        OrderQueryResult order = orderMapper.selectOrderCourseById(corpId, orderId);
        Course course = courseMapper.selectByPrimaryKey(order.getCourseId());

        TradeOrderMsg tradeOrderMsg = new TradeOrderMsg();
        tradeOrderMsg.setBizId(order.getBizId());
        tradeOrderMsg.setCorpId(order.getCorpId());
        tradeOrderMsg.setUserId(order.getSalesId());
        tradeOrderMsg.setProductLineNo("");
        tradeOrderMsg.setMobile(order.getMobile());
        tradeOrderMsg.setOrderNo(order.getOrderNo());
        // Price is total minus discount, narrowed to int, e.g. total 10000 and discount 2000 give
        // 8000.
        tradeOrderMsg.setOrderPrice((int) (order.getTotalAmount() - order.getDiscountAmount()));
        tradeOrderMsg.setOrderTime(order.getCreateTime().getTime());
        tradeOrderMsg.setSkuNo(course.getCourseCode());
        tradeOrderMsg.setSkuName(course.getCourseName());
        tradeOrderMsg.setOrderCreatorId(order.getCreateBy());
        // 0 marks a payment message; refundedSyncToCrm uses 1.
        tradeOrderMsg.setTradeType(0);

        // 0. 支付金额为0的订单
        if (order.getPaidAmount() == 0L && order.getPayStatus() == PayStatusEnum.PAID.getValue()) {
            TradeOrderMsg tom = new TradeOrderMsg();
            // Each branch copies the base into a fresh message, so trade fields set for one send
            // never carry into another.
            BeanUtils.copyProperties(tradeOrderMsg, tom);
            tom.setTradeNo(order.getOrderNo());
            tom.setTradeChannel("无");
            tom.setTradeAmount(0);
            tom.setTradeTime(order.getCreateTime().getTime());
            log.info("paidSyncToCrm 0 tom:{}", JsonUtil.toStr(tom));
            kafkaTemplate.send(topic, JsonUtil.toStr(tom));
            return;
        }

        // 1. 有支付记录
        if (Objects.nonNull(payRecord)) {
            TradeOrderMsg tom = new TradeOrderMsg();
            BeanUtils.copyProperties(tradeOrderMsg, tom);
            tom.setTradeNo(payRecord.getOutTradeNum());

            // The channel name comes from the record's pay channel id; if no channel is found, the
            // trade channel stays unset.
            PayChannel payChannel = payChannelMapper.selectByPrimaryKey(payRecord.getPayChannelId());
            if (Objects.nonNull(payChannel)) {
                tom.setTradeChannel(payChannel.getName());
            }

            tom.setTradeAmount(payRecord.getAmount().intValue());
            // Trade time here is the pay record's update time, whereas the other branches use the
            // order's creation time.
            tom.setTradeTime(payRecord.getUpdateTime().getTime());
            log.info("paidSyncToCrm 1 tom:{}", JsonUtil.toStr(tom));
            kafkaTemplate.send(topic, JsonUtil.toStr(tom));
        } else {
            // 2. 从转订单过来
            if (order.getCarriedAmount() > 0L) {
                TradeOrderMsg tom = new TradeOrderMsg();
                BeanUtils.copyProperties(tradeOrderMsg, tom);
                // Trade number is the ORDER business-type mark followed by the number of the order
                // the amount was carried from.
                tom.setTradeNo(PayRecordBusinessTypeEnum.ORDER.getMark() + order.getOriginOrderNo());
                tom.setTradeChannel("上笔订单结转");
                tom.setTradeAmount(order.getCarriedAmount().intValue());
                tom.setTradeTime(order.getCreateTime().getTime());
                log.info("paidSyncToCrm 2 tom:{}", JsonUtil.toStr(tom));
                kafkaTemplate.send(topic, JsonUtil.toStr(tom));
            }

            // 3. 从购定金转过来
            if (order.getPaidFrontAmount() > 0L) {
                TradeOrderMsg tom = new TradeOrderMsg();
                BeanUtils.copyProperties(tradeOrderMsg, tom);
                // Looks up the deposit-order id linked to this order; the trade number is the
                // ORDER_FOR_DISCOUNT mark plus that id.
                Long ofdId = orderDiscountMapper.selectOfdIdByOrderId(order.getCorpId(), order.getId());
                tom.setTradeNo(PayRecordBusinessTypeEnum.ORDER_FOR_DISCOUNT.getMark() + ofdId);
                tom.setTradeChannel("已购定金优惠");
                tom.setTradeAmount(order.getPaidFrontAmount().intValue());
                tom.setTradeTime(order.getCreateTime().getTime());
                log.info("paidSyncToCrm 3 tom:{}", JsonUtil.toStr(tom));
                kafkaTemplate.send(topic, JsonUtil.toStr(tom));
            }
        }
    }

    @Override
    public void refundedSyncToCrm(String corpId, Long orderId) {
        log.info("refundedSyncToCrm,corpId:{}, orderId:{}", corpId, orderId);
        OrderQueryResult order = orderMapper.selectOrderCourseById(corpId, orderId);
        Course course = courseMapper.selectByPrimaryKey(order.getCourseId());
        TradeOrderMsg tradeOrderMsg = new TradeOrderMsg();
        tradeOrderMsg.setBizId(order.getBizId());
        tradeOrderMsg.setCorpId(order.getCorpId());
        tradeOrderMsg.setUserId(order.getSalesId());
        tradeOrderMsg.setProductLineNo("");
        tradeOrderMsg.setMobile(order.getMobile());
        tradeOrderMsg.setOrderNo(order.getOrderNo());
        tradeOrderMsg.setOrderPrice((int) (order.getTotalAmount() - order.getDiscountAmount()));
        tradeOrderMsg.setOrderTime(order.getCreateTime().getTime());
        tradeOrderMsg.setSkuNo(course.getCourseCode());
        tradeOrderMsg.setSkuName(course.getCourseName());
        tradeOrderMsg.setOrderCreatorId(order.getCreateBy());
        tradeOrderMsg.setTradeType(1);

        TradeOrderMsg tom = new TradeOrderMsg();
        // Unlike paidSyncToCrm, one message object is reused for every send here; each send
        // serializes its current state, and later branches overwrite the trade fields before
        // sending again.
        BeanUtils.copyProperties(tradeOrderMsg, tom);

        // 协议退款
        if (StringUtils.isNotBlank(order.getProtocolOrderNo())) {
            tom.setTradeNo("rt_" + order.getOrderNo());
            tom.setTradeChannel("无");
            tom.setTradeAmount(0);
            tom.setTradeTime(order.getUpdateTime().getTime());
            log.info("refundedSyncToCrm,msgContent:{}", tom);
            kafkaTemplate.send(topic, JsonUtil.toStr(tom));
            return;
        }

        // Only the most recent refund record of the order is used; its refundTransfer value
        // selects the transfer case below.
        OrderRefund orderRefund = orderRefundMapper.selectLatestRecordByOrderId(corpId, orderId);

        RefundTransferEnum refundTransferEnum = RefundTransferEnum.get(orderRefund.getRefundTransfer());

        // 有退款金额
        if (orderRefund.getRefundAmount() > 0L) {
            tom.setTradeNo(orderRefund.getRefundNo());
            tom.setTradeChannel(orderRefund.getRefundWay() == 1 ? "原路退回" : "转账");
            tom.setTradeAmount(orderRefund.getRefundAmount().intValue());
            tom.setTradeTime(order.getUpdateTime().getTime());
            log.info("refundedSyncToCrm,msgContent:{}", tom);
            kafkaTemplate.send(topic, JsonUtil.toStr(tom));
        }

        switch (refundTransferEnum) {
            case TRANSFER_COURSE:
                // 已退款-转换课程
                tom.setTradeNo(PayRecordBusinessTypeEnum.ORDER.getMark() + orderRefund.getRefundNo());

                // The new course order is the one whose origin order number is this order's
                // number; its carried amount is the amount reported.
                Order newOrder = orderMapper.selectByOriginOrderNo(corpId, order.getOrderNo());

                tom.setTradeChannel(refundTransferEnum.getDesc());
                tom.setTradeAmount(newOrder.getCarriedAmount().intValue());
                tom.setTradeTime(order.getUpdateTime().getTime());
                log.info("refundedSyncToCrm,msgContent:{}", tom);
                kafkaTemplate.send(topic, JsonUtil.toStr(tom));
                break;
            case TRANSFER_DISCOUNT:
                // The deposit order is found by the refund's orderForDiscountId, and its carried
                // amount is the amount reported.
                OrderForDiscount ofd = orderForDiscountMapper.selectByCorpIdAndId(corpId, orderRefund.getOrderForDiscountId());
                // 已退款-转换为优惠
                tom.setTradeNo(PayRecordBusinessTypeEnum.ORDER_FOR_DISCOUNT.getMark() + orderRefund.getRefundNo());
                tom.setTradeChannel(refundTransferEnum.getDesc());
                tom.setTradeAmount(ofd.getCarriedAmount().intValue());
                tom.setTradeTime(order.getUpdateTime().getTime());
                log.info("refundedSyncToCrm,msgContent:{}", tom);
                kafkaTemplate.send(topic, JsonUtil.toStr(tom));
                break;
            // Any other transfer type sends nothing further.
            default:
                break;
        }
    }

}
