/*
 * Checks refundService.refundList, which takes business refund numbers made of a type mark and a
 * number, and returns one row per number. The test makes one refund of each kind for the signed-in
 * corp: an order refund, a discount refund and a price-spread refund through their services, and
 * an adjust record inserted straight through its mapper. It then asks for all four plus a number
 * that matches nothing. It checks the order numbers, student, operator and amounts, which come
 * back divided by 100.
 */
package cn.mirevo.trade.refund;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.dal.adjust.entity.AdjustRecord;
import cn.mirevo.trade.dal.adjust.mapper.AdjustRecordMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderForDiscount;
import cn.mirevo.trade.dal.refund.entity.OrderForDiscountRefund;
import cn.mirevo.trade.dal.refund.entity.OrderRefundPriceSpread;
import cn.mirevo.trade.dal.refund.mapper.OrderForDiscountRefundMapper;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundPriceSpreadMapper;
import cn.mirevo.trade.dto.RefundListRespDto;
import cn.mirevo.trade.sal.refund.dto.BankAccountDto;
import cn.mirevo.trade.sal.refund.dto.req.DiscountRefundAddReqDto;
import cn.mirevo.trade.sal.refund.dto.req.PriceSpreadAddReqDto;
import cn.mirevo.trade.sal.refund.service.DiscountRefundService;
import cn.mirevo.trade.sal.refund.service.OrderRefundService;
import cn.mirevo.trade.sal.refund.service.RefundPriceSpreadService;
import cn.mirevo.trade.service.RefundService;
import com.google.common.collect.Sets;
import org.junit.jupiter.api.Test;

import javax.annotation.Resource;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

@TradeTest
class RefundApiTest extends RefundTestBase {

    @Resource
    private RefundService refundService;
    @Resource
    private OrderRefundService orderRefundService;
    @Resource
    private DiscountRefundService discountRefundService;
    @Resource
    private RefundPriceSpreadService refundPriceSpreadService;
    @Resource
    private OrderForDiscountRefundMapper orderForDiscountRefundMapper;
    @Resource
    private OrderRefundPriceSpreadMapper priceSpreadMapper;
    @Resource
    private AdjustRecordMapper adjustRecordMapper;

    /**
     * Refunds of every kind looked up by their business refund numbers (mark + number).
     */
    @Test
    void looksUpRefundsByBusinessRefundNumbers() {
        signInNewCorp();
        Order order = paidOrder(100_000L);
        // Reuses the order-refund request builder: 100_000 refunded and nothing deducted, which is
        // the order's whole paid amount.
        String orderRefundNo = orderRefundService.add(RefundOrderRefundTest.refundReq(order.getOrderNo(), 100_000L, 0L)).getRefundNo();

        OrderForDiscount bought = boughtDiscount(5_000L, 3);
        DiscountRefundAddReqDto discountReq = new DiscountRefundAddReqDto();
        discountReq.setOrderForDiscountNo(bought.getNum());
        discountReq.setRefundReason("不报了");
        discountReq.setRealRefundAmount(5_000L);
        discountReq.setAccountType(2);
        BankAccountDto account = new BankAccountDto();
        account.setAccountName("王五");
        account.setBankNo("wangwu@example.com");
        discountReq.setBankAccountDto(account);
        discountRefundService.add(discountReq);
        // The add call's result is not used, so the new refund row is read back through the bought
        // discount's id.
        OrderForDiscountRefund discountRefund = orderForDiscountRefundMapper.selectByOrderForDiscountIdAndApproveStatus(
                bought.getId(), Sets.newHashSet(1)).get(0);

        Order spreadOrder = paidOrder(50_000L);
        PriceSpreadAddReqDto spreadReq = new PriceSpreadAddReqDto();
        spreadReq.setOrderNo(spreadOrder.getOrderNo());
        spreadReq.setRefundReasonId(1);
        spreadReq.setRefundAmount(2_000L);
        spreadReq.setAccountType(1);
        spreadReq.setAccountName("赵六");
        spreadReq.setAccountNo("6228480000000004");
        refundPriceSpreadService.add(spreadReq);
        // The latest price-spread record for this biz id and order gives the spread refund's
        // number.
        OrderRefundPriceSpread spread = priceSpreadMapper.queryLatestRecordByBizIdAndOrderNo(user.getBizId(), spreadOrder.getOrderNo());

        AdjustRecord adjust = new AdjustRecord();
        adjust.setBizId(user.getBizId());
        // next() keeps the adjust number unique; the row is written directly, so no service check
        // runs on it.
        adjust.setAdjustNo("A" + next());
        adjust.setOrderId(order.getId());
        adjust.setOrderNo(order.getOrderNo());
        adjust.setStudentId(order.getStudentId());
        adjust.setAdjustPrice(3_000L);
        adjust.setAccountType(1);
        adjust.setAccountName("张三");
        adjust.setAccountNo("6225880000000001");
        adjust.setCreateBy(user.getId());
        adjust.setCreateTime(new Date());
        adjust.setIsDeleted(0);
        adjustRecordMapper.insertSelective(adjust);

        // OR_none names no refund, yet the test expects a row for it too, with a null order
        // number.
        List<RefundListRespDto> refunds = refundService.refundList(Sets.newHashSet("OR_" + orderRefundNo,
                "OFDR_" + discountRefund.getRefundNo(), "PS_" + spread.getRefundNo(), "AR_" + adjust.getAdjustNo(), "OR_none"));
        // Collectors.toMap throws IllegalStateException on a repeated key, so the size of 5 also
        // shows that each number comes back exactly once.
        Map<String, RefundListRespDto> byNo = refunds.stream()
                .collect(Collectors.toMap(RefundListRespDto::getBizRefundNo, Function.identity()));
        assertEquals(5, byNo.size());
        RefundListRespDto orderRefund = byNo.get("OR_" + orderRefundNo);
        assertEquals(order.getOrderNo(), orderRefund.getOrderNo());
        // 金额以分返回
        assertEquals(Long.valueOf(1_000L), orderRefund.getRefundAmount());
        // The student name comes from the order's student row, and the operator is the signed-in
        // user's name.
        assertEquals(studentMapper.selectByPrimaryKey(order.getStudentId()).getStudentName(), orderRefund.getStudentName());
        assertEquals(user.getName(), orderRefund.getRefundOperator());
        // For a discount refund, the order number field holds the bought discount's number.
        assertEquals(bought.getNum(), byNo.get("OFDR_" + discountRefund.getRefundNo()).getOrderNo());
        // The same division holds for the other kinds: the discount refund's 5_000 becomes 50, and
        // the adjust record's 3_000 becomes 30.
        assertEquals(Long.valueOf(50L), byNo.get("OFDR_" + discountRefund.getRefundNo()).getRefundAmount());
        assertEquals(spreadOrder.getOrderNo(), byNo.get("PS_" + spread.getRefundNo()).getOrderNo());
        assertEquals(Long.valueOf(30L), byNo.get("AR_" + adjust.getAdjustNo()).getRefundAmount());
        assertNull(byNo.get("OR_none").getOrderNo());
    }
}
