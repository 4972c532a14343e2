/*
 * Reads and writes the single protocol rule row of an order, found by corp and order id. downPaid
 * reports whether the order is on a down-payment protocol and has met its down payment.
 * handleScoreAdd moves the order onto the rule matched for a score, creating the row on first use,
 * and marks the new rule's action as not yet finished.
 */
package cn.mirevo.trade.sal.order.service.impl;

import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderProtocolRule;
import cn.mirevo.trade.dal.order.mapper.OrderProtocolRuleMapper;
import cn.mirevo.trade.sal.common.enums.ProtocolCodeEnum;
import cn.mirevo.trade.sal.order.service.OrderProtocolRuleService;
import cn.mirevo.trade.sal.product.resp.ProductProtocolRuleRespDto;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import javax.annotation.Resource;
import java.util.Objects;

/**
 * 订单协议规则
 */
@Service
public class OrderProtocolRuleServiceImpl implements OrderProtocolRuleService {

    private static final Logger log = LoggerFactory.getLogger(OrderProtocolRuleServiceImpl.class);

    @Resource
    private OrderProtocolRuleMapper orderProtocolRuleMapper;

    @Override
    public boolean downPaid(Order order) {
        OrderProtocolRule opr = orderProtocolRuleMapper.selectByOrderId(order.getCorpId(), order.getId());
        // A missing row counts as not paid; both flags must be true, so a down payment met on a
        // non-down-payment protocol still gives false.
        return Objects.nonNull(opr) && opr.getDownPayProtocol() && opr.getDownPaid();
    }

    @Override
    public void handleScoreAdd(Order protocolOrder, ProductProtocolRuleRespDto rule) {
        log.info("handleScoreAdd, orderNo:{}, rule:{}", protocolOrder.getOrderNo(), rule);
        // With no matched rule nothing is written, so the order keeps whatever rule and action it
        // had.
        if (Objects.isNull(rule)) {
            log.warn("订单orderNo:{}未匹配到协议规则", protocolOrder.getOrderNo());
            return;
        }
        OrderProtocolRule opr = orderProtocolRuleMapper.selectByOrderId(protocolOrder.getCorpId(), protocolOrder.getId());
        if (Objects.isNull(opr)) {
            // First use builds the row from the order: the down-payment flag comes from the
            // order's protocol code and the down payment starts unmet.
            opr = new OrderProtocolRule();
            opr.setCorpId(protocolOrder.getCorpId());
            opr.setOrderId(protocolOrder.getId());
            opr.setDownPayProtocol(ProtocolCodeEnum.isDownPayProtocol(protocolOrder.getProtocolCode()));
            opr.setDownPaid(false);
        }
        // 订单切换到成绩对应的协议规则，新规则的动作待完成
        opr.setCurrentRuleId(rule.getId());
        opr.setAction(rule.getAction());
        opr.setActionFinished(false);
        // A row without an id was just built here and is inserted; a loaded row is written back in
        // full by primary key.
        if (Objects.isNull(opr.getId())) {
            orderProtocolRuleMapper.insertSelective(opr);
        } else {
            orderProtocolRuleMapper.updateByPrimaryKey(opr);
        }
    }
}
