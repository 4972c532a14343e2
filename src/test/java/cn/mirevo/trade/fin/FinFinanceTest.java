/*
 * Checks how FinanceService and PriceSpreadFinanceService post report rows for orders and discount
 * orders: pay, refund, adjust, red-dash, carry and price-spread rows, and the five report lists
 * built from them. Tests share the helpers payTwice and refund, which post an 8000 payment in two
 * parts and a 5000 bank refund, so later steps build on known totals. Rows are read back through
 * mappers and told apart by remark: 正确数据 marks live rows, while 错误数据 and 红冲数据 mark a cancelled row
 * and its cancelling entry. The worked numbers assume the order from FinTestBase carries tuition
 * 6000 and extra fee 4000.
 */
package cn.mirevo.trade.fin;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.dal.adjust.entity.AdjustRecord;
import cn.mirevo.trade.dal.common.entity.PayChannel;
import cn.mirevo.trade.dal.common.mapper.PayChannelMapper;
import cn.mirevo.trade.dal.order.entity.DiscountPayReport;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourseScore;
import cn.mirevo.trade.dal.order.entity.OrderForDiscount;
import cn.mirevo.trade.dal.order.entity.OrderIncomeReport;
import cn.mirevo.trade.dal.order.entity.OrderPayReport;
import cn.mirevo.trade.dal.order.entity.OrderProtocolRule;
import cn.mirevo.trade.dal.order.entity.PayRecord;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.DiscountPayReportMapper;
import cn.mirevo.trade.dal.order.mapper.OrderCourseScoreMapper;
import cn.mirevo.trade.dal.order.mapper.OrderForDiscountMapper;
import cn.mirevo.trade.dal.order.mapper.OrderIncomeReportMapper;
import cn.mirevo.trade.dal.order.mapper.OrderPayReportMapper;
import cn.mirevo.trade.dal.order.mapper.OrderProtocolRuleMapper;
import cn.mirevo.trade.dal.order.mapper.PayRecordMapper;
import cn.mirevo.trade.dal.refund.entity.OrderForDiscountRefund;
import cn.mirevo.trade.dal.refund.entity.OrderForDiscountRefundReport;
import cn.mirevo.trade.dal.refund.entity.OrderRefund;
import cn.mirevo.trade.dal.refund.entity.OrderRefundPriceSpread;
import cn.mirevo.trade.dal.refund.entity.OrderRefundReport;
import cn.mirevo.trade.dal.refund.entity.RefundPaymentDetail;
import cn.mirevo.trade.dal.refund.mapper.OrderForDiscountRefundReportMapper;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundPriceSpreadMapper;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundReportMapper;
import cn.mirevo.trade.sal.finance.dto.req.CarryExtraFeeReqDto;
import cn.mirevo.trade.sal.finance.dto.req.IncomeReportReqDto;
import cn.mirevo.trade.sal.finance.dto.req.ReceivingReportReqDto;
import cn.mirevo.trade.sal.finance.dto.req.RefundReportReqDto;
import cn.mirevo.trade.sal.finance.dto.resp.DiscountReceivingReportRespDto;
import cn.mirevo.trade.sal.finance.dto.resp.DiscountRefundReportRespDto;
import cn.mirevo.trade.sal.finance.dto.resp.OrderIncomeReportRespDto;
import cn.mirevo.trade.sal.finance.dto.resp.OrderReceivingReportRespDto;
import cn.mirevo.trade.sal.finance.dto.resp.OrderRefundReportRespDto;
import cn.mirevo.trade.sal.finance.service.FinanceService;
import cn.mirevo.trade.sal.finance.service.PriceSpreadFinanceService;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;

import javax.annotation.Resource;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * FinTestBase supplies signIn, student, order, courseOf, next and orderMapper and
 * orderCourseMapper used below.
 */
@TradeTest
class FinFinanceTest extends FinTestBase {

    /**
     * Remark of the live rows; passed to the refund-report query and used to filter other reads,
     * so rows marked wrong or red-dashed stay out of the totals.
     */
    private static final String CORRECT = "正确数据";

    @Resource
    private FinanceService financeService;
    @Resource
    private PriceSpreadFinanceService priceSpreadFinanceService;
    @Resource
    private PayChannelMapper payChannelMapper;
    @Resource
    private PayRecordMapper payRecordMapper;
    @Resource
    private OrderPayReportMapper orderPayReportMapper;
    @Resource
    private OrderIncomeReportMapper orderIncomeReportMapper;
    @Resource
    private OrderRefundReportMapper orderRefundReportMapper;
    @Resource
    private DiscountPayReportMapper discountPayReportMapper;
    @Resource
    private OrderForDiscountRefundReportMapper discountRefundReportMapper;
    @Resource
    private OrderForDiscountMapper orderForDiscountMapper;
    @Resource
    private OrderRefundPriceSpreadMapper priceSpreadMapper;
    @Resource
    private OrderCourseScoreMapper orderCourseScoreMapper;
    @Resource
    private OrderProtocolRuleMapper orderProtocolRuleMapper;
    /**
     * Token from the permission.token property; carryExtraFeeByCourseEndDate posts nothing when
     * given any other token, as carriesFeesByCourseEndDateByScoreAndRepair shows.
     */
    @Value("${permission.token}")
    private String permissionToken;

    /**
     * Pays the order 3000 then 5000 through channel "微信" and posts each payment as PayService does on success.
     */
    private void payTwice(Order order) {
        // A pay channel is created on each call, so every pay row of the order carries the channel
        // name 微信.
        PayChannel channel = new PayChannel();
        channel.setName("微信");
        channel.setBizId(order.getBizId());
        channel.setCorpId(order.getCorpId());
        payChannelMapper.insertSelective(channel);
        // Each record is inserted with status 3 and handed to handleOrderPayReportByPaySucceed
        // with its own update time, giving one pay-report row per payment in pay order: 3000
        // first, then 5000.
        for (long amount : new long[]{3000L, 5000L}) {
            PayRecord payRecord = new PayRecord();
            payRecord.setBizId(order.getBizId());
            payRecord.setCorpId(order.getCorpId());
            payRecord.setBusinessType(1);
            payRecord.setBusinessDataId(order.getId());
            payRecord.setPayChannelId(channel.getId());
            payRecord.setAmount(amount);
            payRecord.setStatus(3);
            payRecord.setIsDeleted(0);
            payRecord.setUpdateTime(new Date());
            payRecordMapper.insertSelective(payRecord);
            financeService.handleOrderPayReportByPaySucceed(payRecord, order, payRecord.getUpdateTime());
        }
        // Only after both postings is the order marked paid 8000 = 3000 + 5000 with payStatus 3;
        // the refund, carry and price-spread steps that follow work from this total.
        order.setPaidAmount(8000L);
        order.setPayStatus(3);
        orderMapper.updateByPrimaryKeySelective(order);
    }

    /**
     * Refunds 5000 of the paid 8000 by bank, posted as the refund flow does when the payout completes.
     */
    private OrderRefund refund(CurrentUserInfo user, Order order) {
        // The refund is never inserted; handleOrderRefundReport takes the order, the refund and
        // its payment details directly, with one bank detail of 5000 matching the refund amount.
        OrderRefund refund = new OrderRefund();
        refund.setBizId(user.getBizId());
        refund.setCorpId(user.getCorpId());
        refund.setRefundNo("R" + next());
        refund.setOrderId(order.getId());
        refund.setOrderNo(order.getOrderNo());
        refund.setBizUnitCode("BU");
        refund.setRefundType(2);
        refund.setRefundWay(1);
        refund.setRefundTransfer(1);
        refund.setRefundAmount(5000L);
        refund.setCreateBy(user.getId());
        RefundPaymentDetail bank = new RefundPaymentDetail();
        bank.setRefundAmount(5000L);
        bank.setChannelTypeName("银行");
        financeService.handleOrderRefundReport(order, refund, Lists.newArrayList(bank));
        return refund;
    }

    /**
     * Ties an adjust record to the order and refund by number; the caller picks the type, 1 or 2
     * in these tests.
     */
    private static AdjustRecord adjust(Order order, OrderRefund refund, int type) {
        AdjustRecord adjust = new AdjustRecord();
        adjust.setBizId(order.getBizId());
        adjust.setAdjustNo("A" + next());
        adjust.setOrderNo(order.getOrderNo());
        adjust.setRefundNo(refund.getRefundNo());
        adjust.setAdjustType(type);
        return adjust;
    }

    @Test
    void postsPayRefundAndAdjustRowsOfAnOrder() {
        CurrentUserInfo user = signIn("总部财务");
        Order order = order(user, student(user, "张三"));
        // Discount 1000 is set before paying, so the receivable tuition becomes 6000 − 1000 =
        // 5000.
        order.setDiscountAmount(1000L);
        orderMapper.updateByPrimaryKeySelective(order);

        payTwice(order);
        List<OrderPayReport> payRows = orderPayReportMapper.selectByCorpIdAndOrderNo(user.getCorpId(), order.getOrderNo());
        assertEquals(2, payRows.size());
        // 应收：学费 6000 - 优惠 1000，杂费 4000；先收杂费再收学费
        assertEquals(Long.valueOf(5000L), payRows.get(0).getTuitionFee());
        // Worked: the first payment of 3000 goes wholly to extra fee; the second of 5000 finishes
        // extra fee with 1000 (3000 + 1000 = 4000) and puts the other 4000 on tuition.
        assertEquals(Long.valueOf(3000L), payRows.get(0).getPaidExtraFee());
        assertEquals(Long.valueOf(0L), payRows.get(0).getPaidTuitionFee());
        assertEquals(Long.valueOf(1000L), payRows.get(1).getPaidExtraFee());
        assertEquals(Long.valueOf(4000L), payRows.get(1).getPaidTuitionFee());
        assertEquals("微信", payRows.get(1).getPayChannelName());

        OrderRefund refund = refund(user, order);
        List<OrderRefundReport> refundRows = orderRefundReportMapper.selectByOrderRefundNo(refund.getRefundNo(), CORRECT);
        assertEquals(1, refundRows.size());
        OrderRefundReport refundRow = refundRows.get(0);
        // 退款先退学费再退杂费，剩余实付 3000 记为结余杂费
        assertEquals(Long.valueOf(4000L), refundRow.getRefundTuitionFee());
        assertEquals(Long.valueOf(1000L), refundRow.getRefundExtraFee());
        assertEquals(Long.valueOf(3000L), refundRow.getCarriedExtraFee());
        assertEquals("银行", refundRow.getRefundChannelName());
        // Posting the refund also sets the course's carry status to 3.
        assertEquals(Integer.valueOf(3), courseOf(order).getCarryStatus());

        // A type 2 adjust of 1000 adds a second refund row under the same refund number, with
        // amount 1000 and refundType −2.
        financeService.handleRefundReportByAdjust(adjust(order, refund, 2), 1000L, "线下退款", new Date());
        refundRows = orderRefundReportMapper.selectByOrderRefundNo(refund.getRefundNo(), CORRECT);
        assertEquals(2, refundRows.size());
        assertEquals(Long.valueOf(1000L), refundRows.get(1).getRefundAmount());
        assertEquals(Integer.valueOf(-2), refundRows.get(1).getRefundType());
    }

    @Test
    void adjustPaymentsPostNegativeRefundRowsAndAdjustRefundsPositiveOnes() {
        CurrentUserInfo user = signIn("总部财务");
        Order order = order(user, student(user, "李四"));
        payTwice(order);
        OrderRefund refund = refund(user, order);

        // 调账收款 1000：冲回已退的杂费，结余杂费增加
        financeService.handleRefundReportByAdjust(adjust(order, refund, 1), 1000L, "微信", new Date());
        // 调账退款 500：从已付学费中再退
        financeService.handleRefundReportByAdjust(adjust(order, refund, 2), 500L, "线下退款", new Date());

        // Three rows in posting order: the original refund, the adjust payment, the adjust refund.
        List<OrderRefundReport> rows = orderRefundReportMapper.selectByOrderRefundNo(refund.getRefundNo(), CORRECT);
        assertEquals(3, rows.size());
        OrderRefundReport pay = rows.get(1);
        assertEquals(Integer.valueOf(-1), pay.getRefundType());
        // The adjust payment posts as a negative refund of −1000 taken wholly from extra fee, and
        // that row carries 1000 of extra fee.
        assertEquals(Long.valueOf(-1000L), pay.getRefundAmount());
        assertEquals(Long.valueOf(-1000L), pay.getRealRefundAmount());
        assertEquals(Long.valueOf(-1000L), pay.getRefundExtraFee());
        assertEquals(Long.valueOf(0L), pay.getRefundTuitionFee());
        assertEquals(Long.valueOf(1000L), pay.getCarriedExtraFee());
        OrderRefundReport back = rows.get(2);
        assertEquals(Integer.valueOf(-2), back.getRefundType());
        assertEquals(Long.valueOf(500L), back.getRealRefundAmount());
        // The 500 is split over tuition, extra fee and promotion fee; only the sum is asserted,
        // not the split.
        assertEquals(Long.valueOf(500L), back.getRefundTuitionFee() + back.getRefundExtraFee() + back.getPromotionFee());
        // 收付相抵：退款报表合计 5000 - 1000 + 500
        assertEquals(4500L, rows.stream().mapToLong(OrderRefundReport::getRealRefundAmount).sum());
    }

    @Test
    void redDashCancelsTheRowsItNames() {
        CurrentUserInfo user = signIn("总部财务");
        Order order = order(user, student(user, "王五"));
        payTwice(order);

        // 改优惠：原支付流水标错并红冲，按新优惠重新入账
        order.setDiscountAmount(2000L);
        // The discount goes from zero to 2000 after 8000 was paid, so the receivable tuition drops
        // from 6000 to 4000.
        orderMapper.updateByPrimaryKeySelective(order);
        // Red-dashing marks both original pay rows wrong, adds a cancelling row for each and
        // reposts both payments under the new discount, giving 2 + 2 + 2 rows.
        financeService.redDashOrderPayReportRecordByModDiscount(order, null, user);
        List<OrderPayReport> rows = orderPayReportMapper.selectByCorpIdAndOrderNo(user.getCorpId(), order.getOrderNo());
        List<OrderPayReport> wrong = rows.stream().filter(r -> "错误数据".equals(r.getRemark())).collect(Collectors.toList());
        List<OrderPayReport> dashed = rows.stream().filter(r -> "红冲数据".equals(r.getRemark())).collect(Collectors.toList());
        List<OrderPayReport> correct = rows.stream().filter(r -> CORRECT.equals(r.getRemark())).collect(Collectors.toList());
        assertEquals(2, wrong.size());
        assertEquals(2, dashed.size());
        // Wrong and dashed rows cancel: their paid amounts and their paid extra fees each sum to
        // zero.
        assertEquals(0L, wrong.stream().mapToLong(OrderPayReport::getPaidAmount).sum()
                + dashed.stream().mapToLong(OrderPayReport::getPaidAmount).sum());
        assertEquals(0L, wrong.stream().mapToLong(OrderPayReport::getPaidExtraFee).sum()
                + dashed.stream().mapToLong(OrderPayReport::getPaidExtraFee).sum());
        assertEquals(2, correct.size());
        assertEquals(8000L, correct.stream().mapToLong(OrderPayReport::getPaidAmount).sum());
        assertEquals(Long.valueOf(4000L), correct.get(0).getTuitionFee());

        // 结转流水同样红冲后按新优惠重新结转
        order.setPaidAmount(8000L);
        financeService.carryAllFee(order, courseOf(order), new Date(), 2);
        financeService.redDashOrderIncomeReportRecordByModDiscount(order, user);
        List<OrderIncomeReport> income = orderIncomeReportMapper.selectByCorpIdAndOrderId(user.getCorpId(), order.getId());
        assertEquals(1, income.stream().filter(r -> "错误数据".equals(r.getRemark())).count());
        assertEquals(0L, income.stream().filter(r -> !CORRECT.equals(r.getRemark()))
                .mapToLong(r -> r.getCarriedExtraFee() + r.getCarriedTuitionFee()).sum());

        // 定金转入订单的退款流水被红冲
        OrderForDiscount discountOrder = new OrderForDiscount();
        discountOrder.setNum("D" + next());
        discountOrder.setBizId(user.getBizId());
        discountOrder.setCorpId(user.getCorpId());
        discountOrder.setBizUnitCode("BU");
        discountOrder.setStudentId(order.getStudentId());
        discountOrder.setRealPayAmount(700L);
        orderForDiscountMapper.insertSelective(discountOrder);
        // Moving the 700 of the discount order into the order posts a refund row; red-dashing it
        // leaves only the wrong and dashed pair, whose amounts cancel, with no new live row.
        financeService.handleDiscountRefundReportByAddOrder(discountOrder, user.getId(), order.getOrderNo());
        financeService.redDashDiscountOrderRefundRecord(user.getCorpId(), discountOrder.getId());
        OrderForDiscountRefundReport probe = new OrderForDiscountRefundReport();
        probe.setDiscountOrderNo(discountOrder.getNum());
        List<OrderForDiscountRefundReport> discountRows = discountRefundReportMapper.select(probe);
        assertEquals(2, discountRows.size());
        assertEquals(Sets.newHashSet("错误数据", "红冲数据"),
                discountRows.stream().map(OrderForDiscountRefundReport::getRemark).collect(Collectors.toSet()));
        assertEquals(0L, discountRows.stream().mapToLong(OrderForDiscountRefundReport::getRefundAmount).sum());
    }

    @Test
    void postsDiscountOrderPayAndRefundAndPriceSpreadRows() {
        CurrentUserInfo user = signIn("总部财务");
        Student student = student(user, "赵六");
        OrderForDiscount discountOrder = new OrderForDiscount();
        discountOrder.setNum("D" + next());
        discountOrder.setBizId(user.getBizId());
        discountOrder.setCorpId(user.getCorpId());
        discountOrder.setBizUnitCode("BU");
        discountOrder.setStudentId(student.getId());
        // A discount order of 900 paid by one record of business type 2 pointing at it;
        // handleDiscountPayReport is given only the discount order's id and reports 900 as
        // should-pay.
        discountOrder.setRealPayAmount(900L);
        orderForDiscountMapper.insertSelective(discountOrder);
        PayRecord payRecord = new PayRecord();
        payRecord.setCorpId(user.getCorpId());
        payRecord.setBusinessType(2);
        payRecord.setBusinessDataId(discountOrder.getId());
        payRecord.setAmount(900L);
        payRecord.setStatus(3);
        payRecord.setUpdateTime(new Date());
        payRecordMapper.insertSelective(payRecord);
        financeService.handleDiscountPayReport(discountOrder.getId());
        DiscountPayReport payProbe = new DiscountPayReport();
        payProbe.setDiscountOrderNo(discountOrder.getNum());
        assertEquals(Long.valueOf(900L), discountPayReportMapper.selectOne(payProbe).getShouldPayAmount());

        OrderForDiscountRefund discountRefund = new OrderForDiscountRefund();
        discountRefund.setRefundNo("DR" + next());
        discountRefund.setOrderForDiscountId(discountOrder.getId());
        discountRefund.setRefundWay(2);
        discountRefund.setCreateBy(user.getId());
        RefundPaymentDetail bank = new RefundPaymentDetail();
        bank.setRefundAmount(900L);
        bank.setChannelTypeName("银行");
        // The discount refund is posted without being inserted and with no amount of its own; the
        // 900 on the report row comes from the bank detail.
        financeService.handleDiscountRefundReport(discountRefund, Lists.newArrayList(bank));
        OrderForDiscountRefundReport refundProbe = new OrderForDiscountRefundReport();
        refundProbe.setDiscountRefundNo(discountRefund.getRefundNo());
        assertEquals(Long.valueOf(900L), discountRefundReportMapper.selectOne(refundProbe).getRefundAmount());

        // 非协议订单退差价 2000：原支付流水不再是当前流水，结余 6000 记为新的当前流水
        Order order = order(user, student);
        order.setProtocolCode("F");
        orderMapper.updateByPrimaryKeySelective(order);
        payTwice(order);
        OrderRefundPriceSpread priceSpread = new OrderRefundPriceSpread();
        priceSpread.setBizId(user.getBizId());
        priceSpread.setCorpId(user.getCorpId());
        priceSpread.setRefundNo("PS" + next());
        priceSpread.setOrderId(order.getId());
        priceSpread.setOrderNo(order.getOrderNo());
        priceSpread.setProtocolCode("F");
        priceSpread.setRefundAmount(2000L);
        priceSpread.setRefundWay(2);
        priceSpread.setCreateBy(user.getId());
        priceSpreadMapper.insertSelective(priceSpread);
        bank = new RefundPaymentDetail();
        bank.setRefundAmount(2000L);
        bank.setChannelTypeName("银行");
        // Worked: of 8000 paid, 2000 is refunded and 6000 stays; the two pay rows stop being
        // current and one current row of 6000 with channel 结余 replaces them.
        priceSpreadFinanceService.handleRefundSuccessEvent(priceSpread, Lists.newArrayList(bank));
        List<OrderPayReport> current = orderPayReportMapper.selectByCorpIdAndOrderNo(user.getCorpId(), order.getOrderNo());
        assertEquals(1, current.size());
        assertEquals(Long.valueOf(6000L), current.get(0).getPaidAmount());
        assertEquals("结余", current.get(0).getPayChannelName());
        // The price spread posts two refund rows, 2000 and 6000, whose tuition and extra fee
        // together make up the full 8000 paid.
        List<OrderRefundReport> spreadRows = orderRefundReportMapper.selectByOrderRefundNo(priceSpread.getRefundNo(), CORRECT);
        assertEquals(Lists.newArrayList(2000L, 6000L),
                spreadRows.stream().map(OrderRefundReport::getRealRefundAmount).collect(Collectors.toList()));
        assertEquals(8000L, spreadRows.stream().mapToLong(r -> r.getRefundExtraFee() + r.getRefundTuitionFee()).sum());
    }

    @Test
    void listsTheFiveReportsOfTheUsersBizUnits() {
        CurrentUserInfo user = signIn("总部财务");
        Order order = order(user, student(user, "钱七"));
        Order other = order(user, student(user, "孙八"));
        payTwice(order);
        payTwice(other);
        // 另一项目的流水不在该用户可见范围内
        OrderPayReport foreign = orderPayReportMapper.selectByCorpIdAndOrderNo(user.getCorpId(), other.getOrderNo()).get(0);
        foreign.setBizUnitCode("BU2");
        orderPayReportMapper.updateByPrimaryKeySelective(foreign);
        OrderRefund refund = refund(user, order);
        // Paid is set to 3000, what is left after the 5000 refund, before carrying all fees with
        // type 1; the income report then shows 3000 carried extra fee.
        order.setPaidAmount(3000L);
        financeService.carryAllFee(order, courseOf(order), new Date(), 1);
        OrderForDiscount discountOrder = new OrderForDiscount();
        discountOrder.setNum("D" + next());
        discountOrder.setBizId(user.getBizId());
        discountOrder.setCorpId(user.getCorpId());
        discountOrder.setBizUnitCode("BU");
        discountOrder.setStudentId(order.getStudentId());
        discountOrder.setRealPayAmount(700L);
        orderForDiscountMapper.insertSelective(discountOrder);
        financeService.handleDiscountRefundReportByAddOrder(discountOrder, user.getId(), order.getOrderNo());
        // The discount pay row is inserted directly with should-pay 700, which the discount
        // receiving report returns as the received amount.
        DiscountPayReport discountPay = new DiscountPayReport();
        discountPay.setBizId(user.getBizId());
        discountPay.setCorpId(user.getCorpId());
        discountPay.setDiscountOrderNo(discountOrder.getNum());
        discountPay.setBizUnitCode("BU");
        discountPay.setStudentId(order.getStudentId());
        discountPay.setShouldPayAmount(700L);
        discountPay.setSalesId(user.getId());
        discountPay.setPayTime(new Date());
        discountPayReportMapper.insertSelective(discountPay);

        ReceivingReportReqDto receiving = new ReceivingReportReqDto();
        receiving.setPageDto(page());
        List<OrderReceivingReportRespDto> received = financeService.orderReceivingReportList(receiving);
        assertEquals(3, received.size());
        // The list also writes the total row count back into the request's PageDto.
        assertEquals(Integer.valueOf(3), receiving.getPageDto().getCount());
        // Filtering by student name keeps only the two pay rows of that student's order.
        receiving.setStudentName("钱七");
        received = financeService.orderReceivingReportList(receiving);
        assertEquals(2, received.size());
        assertEquals("钱七", received.get(0).getStudentName());
        assertEquals(user.getName(), received.get(0).getSalesName());

        RefundReportReqDto refundReq = new RefundReportReqDto();
        refundReq.setPageDto(page());
        refundReq.setOrderNo(order.getOrderNo());
        List<OrderRefundReportRespDto> refunds = financeService.orderRefundReportList(refundReq);
        assertEquals(1, refunds.size());
        assertEquals(refund.getRefundNo(), refunds.get(0).getOrderRefundNo());
        assertEquals(Long.valueOf(5000L), refunds.get(0).getTotalRefundAmount());

        IncomeReportReqDto incomeReq = new IncomeReportReqDto();
        incomeReq.setPageDto(page());
        List<OrderIncomeReportRespDto> income = financeService.orderIncomeReportList(incomeReq);
        assertEquals(1, income.size());
        assertEquals(Long.valueOf(3000L), income.get(0).getCarriedExtraFee());

        ReceivingReportReqDto discountReq = new ReceivingReportReqDto();
        discountReq.setPageDto(page());
        List<DiscountReceivingReportRespDto> discountPays = financeService.discountReceivingReportList(discountReq);
        assertEquals(1, discountPays.size());
        assertEquals(Long.valueOf(700L), discountPays.get(0).getReceivedAmount());

        RefundReportReqDto discountRefundReq = new RefundReportReqDto();
        discountRefundReq.setPageDto(page());
        // isTransferRefund 1 selects the row posted when the discount order was moved into the
        // order; it reports that order's number and the way 转账.
        discountRefundReq.setIsTransferRefund(1);
        List<DiscountRefundReportRespDto> discountRefunds = financeService.discountRefundReportList(discountRefundReq);
        assertEquals(1, discountRefunds.size());
        assertEquals(order.getOrderNo(), discountRefunds.get(0).getNewOrderNo());
        assertEquals("转账", discountRefunds.get(0).getRefundWayDesc());
    }

    /**
     * First page of 20, enough for every row these tests create.
     */
    private static PageDto page() {
        PageDto pageDto = new PageDto();
        pageDto.setPageNum(1);
        pageDto.setPageSize(20);
        return pageDto;
    }

    @Test
    void carriesFeesByCourseEndDateByScoreAndRepair() {
        CurrentUserInfo user = signIn("总部财务");
        Order order = order(user, student(user, "周九"));
        // Paid 5000 against tuition 6000 and extra fee 4000, with the course ended yesterday, so
        // the end-date carry applies.
        order.setPaidAmount(5000L);
        orderMapper.updateByPrimaryKeySelective(order);
        endCourseYesterday(order);

        CarryExtraFeeReqDto reqDto = new CarryExtraFeeReqDto();
        reqDto.setCorpIds(Sets.newHashSet(user.getCorpId()));
        reqDto.setToken("wrong-token");
        // With the wrong token no income row is posted.
        financeService.carryExtraFeeByCourseEndDate(reqDto);
        assertTrue(orderIncomeReportMapper.selectByCorpIdAndOrderId(user.getCorpId(), order.getId()).isEmpty());

        reqDto.setToken(permissionToken);
        financeService.carryExtraFeeByCourseEndDate(reqDto);
        List<OrderIncomeReport> income = orderIncomeReportMapper.selectByCorpIdAndOrderId(user.getCorpId(), order.getId());
        assertEquals(1, income.size());
        // Worked: extra fee is carried first and in full, 4000 of the 5000 paid, and carry status
        // becomes 2.
        assertEquals(Long.valueOf(4000L), income.get(0).getCarriedExtraFee());
        assertEquals(Integer.valueOf(2), courseOf(order).getCarryStatus());

        // 成绩通过后结转已付的学费部分：5000 - 已结转杂费 4000
        financeService.carryFeeByScore(order);
        income = orderIncomeReportMapper.selectByCorpIdAndOrderId(user.getCorpId(), order.getId());
        assertEquals(2, income.size());
        // The second row carries the remaining 1000 as tuition and carry status becomes 3.
        assertEquals(Long.valueOf(1000L), income.get(1).getCarriedTuitionFee());
        assertEquals(Integer.valueOf(3), courseOf(order).getCarryStatus());

        // 定金类协议、规则为补交尾款且成绩已审批通过的订单，修复时结转剩余学费和杂费
        Order downPay = order(user, student(user, "吴十"));
        // Protocol X with payStatus 3, a paymentRemain rule and a score with approve status 2;
        // repairCarry finds the order by number and carries 6000 tuition and 4000 extra fee in one
        // row.
        downPay.setProtocolCode("X");
        downPay.setPayStatus(3);
        orderMapper.updateByPrimaryKeySelective(downPay);
        OrderProtocolRule rule = new OrderProtocolRule();
        rule.setCorpId(user.getCorpId());
        rule.setOrderId(downPay.getId());
        rule.setAction("paymentRemain");
        orderProtocolRuleMapper.insertSelective(rule);
        OrderCourseScore score = new OrderCourseScore();
        score.setCorpId(user.getCorpId());
        score.setOrderId(downPay.getId());
        score.setApproveStatus(2);
        orderCourseScoreMapper.insertSelective(score);
        financeService.repairCarry(Collections.singletonList(downPay.getOrderNo()));
        income = orderIncomeReportMapper.selectByCorpIdAndOrderId(user.getCorpId(), downPay.getId());
        assertEquals(1, income.size());
        assertEquals(Long.valueOf(6000L), income.get(0).getCarriedTuitionFee());
        assertEquals(Long.valueOf(4000L), income.get(0).getCarriedExtraFee());
        assertEquals(Integer.valueOf(3), courseOf(downPay).getCarryStatus());
    }

    @Test
    void carryByCourseEndDateCarriesOnlyWhatIsPaidAndSkipsRefundingOrders() {
        CurrentUserInfo user = signIn("总部财务");
        Order partly = order(user, student(user, "郑一"));
        partly.setPaidAmount(1500L);
        orderMapper.updateByPrimaryKeySelective(partly);
        endCourseYesterday(partly);
        Order refunding = order(user, student(user, "郑二"));
        refunding.setPaidAmount(9000L);
        refunding.setRefundStatus(4);
        orderMapper.updateByPrimaryKeySelective(refunding);
        endCourseYesterday(refunding);

        CarryExtraFeeReqDto reqDto = new CarryExtraFeeReqDto();
        reqDto.setCorpIds(Sets.newHashSet(user.getCorpId()));
        reqDto.setToken(permissionToken);
        // A second run still leaves one row for the part-paid order, so the end-date carry does
        // not post an order twice.
        financeService.carryExtraFeeByCourseEndDate(reqDto);
        financeService.carryExtraFeeByCourseEndDate(reqDto);

        List<OrderIncomeReport> income = orderIncomeReportMapper.selectByCorpIdAndOrderId(user.getCorpId(), partly.getId());
        assertEquals(1, income.size());
        // Only the 1500 paid is carried, less than the 4000 extra fee, so carry status stays 1.
        assertEquals(Long.valueOf(1500L), income.get(0).getCarriedExtraFee());
        assertEquals(Integer.valueOf(1), courseOf(partly).getCarryStatus());
        // The order with refundStatus 4 gets no row, although 9000 is paid and its course has
        // ended.
        assertTrue(orderIncomeReportMapper.selectByCorpIdAndOrderId(user.getCorpId(), refunding.getId()).isEmpty());
    }

    /**
     * Sets the order's course end date 24 hours before now, so the end-date carry treats the
     * course as finished.
     */
    private void endCourseYesterday(Order order) {
        cn.mirevo.trade.dal.order.entity.OrderCourse course = courseOf(order);
        course.setCourseEndDate(new Date(System.currentTimeMillis() - 86_400_000L));
        orderCourseMapper.updateByPrimaryKeySelective(course);
    }
}
