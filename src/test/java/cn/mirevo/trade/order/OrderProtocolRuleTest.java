/*
 * Tests how an order's protocol rules get their amounts: from the product's per-rule amounts when
 * the order is placed, or, after a completed price-spread refund, from order-level amounts tied to
 * that spread. Helpers insert protocol rules and product rule amounts directly through the
 * mappers, then the order service, the rule service and the pay service are queried. Amounts are
 * kept scaled by 10 000, so 600_000 is shown as 60.00 in the refund approval text. A second test
 * walks a down-payment protocol from its first stage to the stage being finished by a cash
 * payment.
 */
package cn.mirevo.trade.order;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.common.dto.StrIdDto;
import cn.mirevo.trade.dal.common.entity.PayChannel;
import cn.mirevo.trade.dal.common.entity.ProtocolRule;
import cn.mirevo.trade.dal.common.mapper.PayChannelMapper;
import cn.mirevo.trade.dal.order.entity.OrderProtocolRule;
import cn.mirevo.trade.dal.order.mapper.OrderProtocolRuleMapper;
import cn.mirevo.trade.sal.order.req.PayRequestReqDto;
import cn.mirevo.trade.sal.order.resp.QueryOrderAmountRespDto;
import cn.mirevo.trade.sal.order.service.PayService;
import cn.mirevo.trade.dal.common.mapper.ProtocolRuleMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderProductProtocolRule;
import cn.mirevo.trade.dal.order.mapper.OrderProductProtocolRuleMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.entity.ProductProtocolRule;
import cn.mirevo.trade.dal.product.mapper.ProductProtocolRuleMapper;
import cn.mirevo.trade.dal.refund.entity.OrderRefundPriceSpread;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundPriceSpreadMapper;
import cn.mirevo.trade.sal.order.service.OrderProductProtocolRuleService;
import cn.mirevo.trade.sal.product.resp.ProductProtocolRuleRespDto;
import org.junit.jupiter.api.Test;

import javax.annotation.Resource;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TradeTest
class OrderProtocolRuleTest extends OrderTestBase {

    @Resource
    private OrderProductProtocolRuleService orderProductProtocolRuleService;
    @Resource
    private ProtocolRuleMapper protocolRuleMapper;
    @Resource
    private ProductProtocolRuleMapper productProtocolRuleMapper;
    @Resource
    private OrderProductProtocolRuleMapper orderProductProtocolRuleMapper;
    @Resource
    private OrderRefundPriceSpreadMapper priceSpreadMapper;
    @Resource
    private OrderMapper orderMapper;
    @Resource
    private OrderProtocolRuleMapper orderProtocolRuleMapper;
    @Resource
    private PayChannelMapper payChannelMapper;
    @Resource
    private PayService payService;

    /**
     * Inserts one rule of the given protocol. judgeSort orders the rules, and fromRuleId is set to
     * 0 for every rule made here. The mapper fills in the generated id, which callers pass on to
     * productAmount and currentRule.
     */
    private ProtocolRule rule(String protocolCode, String description, String action, String judgeFunction, int sort) {
        ProtocolRule rule = new ProtocolRule();
        rule.setProtocolCode(protocolCode);
        rule.setFromRuleId(0L);
        rule.setRuleDescription(description);
        rule.setAction(action);
        rule.setJudgeFunction(judgeFunction);
        rule.setJudgeSort(sort);
        protocolRuleMapper.insertSelective(rule);
        return rule;
    }

    /**
     * Attaches an amount to one rule for one product, stored as the text of the number under data
     * type "amount" in the current user's corp.
     */
    private void productAmount(Product product, ProtocolRule rule, long amount) {
        ProductProtocolRule ppr = new ProductProtocolRule();
        ppr.setBizId(user.getBizId());
        ppr.setCorpId(user.getCorpId());
        ppr.setProductId(product.getId());
        ppr.setProtocolRuleId(rule.getId());
        ppr.setDataType("amount");
        ppr.setDataValue(String.valueOf(amount));
        productProtocolRuleMapper.insertSelective(ppr);
    }

    /**
     * The rule service takes the order number wrapped in a StrIdDto.
     */
    private StrIdDto id(String orderNo) {
        StrIdDto strIdDto = new StrIdDto();
        strIdDto.setId(orderNo);
        return strIdDto;
    }

    /**
     * The rules of an order's protocol with the product's amounts, and the text of the
     * refund approval; after a completed price-spread refund the order's amounts are those of the spread.
     * currentRule answers the same amounts.
     */
    @Test
    void rulesOfAnOrder() {
        // A fresh protocol code keeps this test's three rules apart from any seeded or earlier
        // rules.
        String protocolCode = "T" + fresh();
        ProtocolRule payRule = rule(protocolCode, "阶段缴费", "payment", "passed", 1);
        ProtocolRule refundRule = rule(protocolCode, "未进面试退", "refund", "notPassed", 2);
        // The third rule gets no product amount, so its amount is expected to come back null.
        rule(protocolCode, "结课", "settle", "hired", 3);
        Product product = product(protocolCode, 1_000_000L, 0L);
        productAmount(product, payRule, 600_000L);
        productAmount(product, refundRule, 500_000L);
        String orderNo = orderService.add(addReq(course(product), 1_000_000L, freshMobile()));

        List<ProductProtocolRuleRespDto> rules = orderProductProtocolRuleService.list(id(orderNo));
        // Rules come back in judgeSort order, so index 0 is the payment rule, 1 the refund rule
        // and 2 the settle rule.
        assertEquals(3, rules.size());
        assertEquals(Long.valueOf(600_000L), rules.get(0).getAmount());
        assertEquals(Long.valueOf(500_000L), rules.get(1).getAmount());
        assertNull(rules.get(2).getAmount());
        // Only rules with an amount are written, each as its description, a full-width colon and
        // the amount divided by 10 000 to two decimals, followed by a newline: 600_000 becomes
        // 60.00 and 500_000 becomes 50.00.
        assertEquals("阶段缴费：60.00\n未进面试退：50.00\n", orderProductProtocolRuleService.getApplyEventStr(id(orderNo)));
        // When currentRule is given a rule id, it returns that rule with the order's amount for
        // it.
        assertEquals(Long.valueOf(500_000L), orderService.currentRule(orderNo, refundRule.getId()).getAmount());

        Order order = orderMapper.selectByCode(user.getCorpId(), orderNo);
        OrderRefundPriceSpread priceSpread = new OrderRefundPriceSpread();
        priceSpread.setBizId(user.getBizId());
        priceSpread.setCorpId(user.getCorpId());
        priceSpread.setOrderId(order.getId());
        priceSpread.setOrderNo(orderNo);
        priceSpread.setRefundNo("PS" + fresh());
        // The spread is approved (2) and paid out (3). This combination is what the assertions
        // below expect to switch the order's amounts to the spread's.
        priceSpread.setApproveStatus(2);
        priceSpread.setPaymentStatus(3);
        priceSpreadMapper.insertSelective(priceSpread);
        // Only the refund rule gets a spread amount. After the spread, the payment rule's amount
        // reads null even though the product still has 600_000 for it.
        OrderProductProtocolRule spreadAmount = new OrderProductProtocolRule();
        spreadAmount.setBizId(user.getBizId());
        spreadAmount.setOrderId(order.getId());
        spreadAmount.setPriceSpreadId(priceSpread.getId());
        spreadAmount.setProductId(product.getId());
        spreadAmount.setProtocolRuleId(refundRule.getId());
        spreadAmount.setDataType("amount");
        spreadAmount.setDataValue("300000");
        orderProductProtocolRuleMapper.insertBatch(Collections.singletonList(spreadAmount));

        rules = orderProductProtocolRuleService.list(id(orderNo));
        assertNull(rules.get(0).getAmount());
        assertEquals(Long.valueOf(300_000L), rules.get(1).getAmount());
        // The approval text now lists only the refund rule, with 300000 / 10 000 = 30.00.
        assertEquals("未进面试退：30.00\n", orderProductProtocolRuleService.getApplyEventStr(id(orderNo)));
        assertEquals(Long.valueOf(300_000L), orderService.currentRule(orderNo, refundRule.getId()).getAmount());
    }

    /**
     * An order of a down-payment protocol (X, seeded rules: 9 先交 payment, 10 补交尾款) starts
     * at the down-payment rule; what is to pay first is the down payment; once it is paid the stage is finished and
     * no further collection is offered until the next stage.
     */
    @Test
    void downPaymentRule() {
        // Rule 9 is a seeded row of protocol "X"; this test relies on it being present.
        ProtocolRule downPay = protocolRuleMapper.selectByPrimaryKey(9L);
        Product product = product("X", 1_000_000L, 0L);
        productAmount(product, downPay, 300_000L);
        String orderNo = orderService.add(addReq(course(product), 1_000_000L, freshMobile()));

        // With no rule id given, currentRule answers the order's current stage, which for a new
        // order of this protocol is the down-payment rule.
        assertEquals(downPay.getId(), orderService.currentRule(orderNo, null).getId());
        assertEquals(Long.valueOf(300_000L), orderService.currentRule(orderNo, null).getAmount());
        QueryOrderAmountRespDto amount = orderService.queryOrderAmount(orderNo);
        // What is due now is the down payment of 300_000, while the amount to pay over the whole
        // order remains 1_000_000.
        assertEquals(Long.valueOf(300_000L), amount.getWaitPayAmount());
        assertEquals(Long.valueOf(1_000_000L), amount.getShouldPayAmount());
        assertTrue(orderService.detail(orderNo).getOrderDto().getCanPayRequest());

        // This class does not have the pay helpers, so a cash channel (type 0, not paid online) is
        // inserted directly for the corp.
        PayChannel cash = new PayChannel();
        cash.setBizId(user.getBizId());
        cash.setCorpId(user.getCorpId());
        cash.setName("现金");
        cash.setChannelType(0);
        cash.setIsWeworkPayOnline(false);
        payChannelMapper.insertSelective(cash);
        PayRequestReqDto payReq = new PayRequestReqDto();
        payReq.setBizOrderNum(orderNo);
        payReq.setAmount(300_000L);
        // Business type 1 with the order id as business data id ties the collection to the order.
        // The course code from the amount query serves as the product id.
        payReq.setBusinessType(1);
        payReq.setBusinessDataId(amount.getOrderId());
        payReq.setProductId(amount.getCourseCode());
        payReq.setPayChannelId(cash.getId());
        payReq.setRemark("");
        // Paying exactly the down payment by cash marks the stage down-paid and finished and
        // leaves the order part paid at status 4. No further collection is offered until the next
        // stage.
        payService.pay(payReq);

        Order order = orderMapper.selectByCode(user.getCorpId(), orderNo);
        OrderProtocolRule stage = orderProtocolRuleMapper.selectByOrderId(user.getCorpId(), order.getId());
        assertTrue(stage.getDownPaid());
        assertTrue(stage.getActionFinished());
        assertEquals(Integer.valueOf(4), order.getPayStatus());
        assertFalse(orderService.detail(orderNo).getOrderDto().getCanPayRequest());
    }
}
