/*
 * Tests adjustment records raised against a refund that has already been paid out, using
 * AdjustService and the Kafka-driven pay flows. Each test starts from the setup order: paid 8000,
 * refunded 5000, with the refund posted to the report. Tests then add collection adjustments (type
 * 1) or refund adjustments (type 2); only type 2 carries a payee account and goes through
 * approval. Collections are paid through payment records and pay messages. Refund payouts move
 * forward only when pay events or refund messages are consumed, so those tests publish a message
 * and then poll the record until the consumer has changed it.
 */
package cn.mirevo.trade.fin;

import cn.mirevo.pay.business.dto.vo.RefundDetailDto;
import cn.mirevo.pay.business.enums.PayChannelType;
import cn.mirevo.pay.business.enums.RefundDetailType;
import cn.mirevo.pay.business.service.PayOrderServiceStandIn;
import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.common.enums.PaymentStatusEnum;
import cn.mirevo.trade.common.enums.RefundPaymentBusinessTypeEnum;
import cn.mirevo.trade.dal.adjust.entity.AdjustRecord;
import cn.mirevo.trade.dal.adjust.mapper.AdjustRecordMapper;
import cn.mirevo.trade.dal.common.entity.MsgConsumeRecord;
import cn.mirevo.trade.dal.common.entity.PayChannel;
import cn.mirevo.trade.dal.common.entity.PaySetting;
import cn.mirevo.trade.dal.common.mapper.MsgConsumeRecordMapper;
import cn.mirevo.trade.dal.common.mapper.PayChannelMapper;
import cn.mirevo.trade.dal.common.mapper.PaySettingMapper;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dal.order.entity.PayRecord;
import cn.mirevo.trade.dal.refund.entity.OrderRefund;
import cn.mirevo.trade.dal.refund.entity.OrderRefundReport;
import cn.mirevo.trade.dal.refund.entity.RefundPaymentDetail;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundMapper;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundReportMapper;
import cn.mirevo.trade.dal.refund.mapper.RefundPaymentDetailMapper;
import cn.mirevo.trade.refund.RefundTestBase;
import cn.mirevo.trade.sal.adjust.dto.req.AdjustAccountModeReqDto;
import cn.mirevo.trade.sal.adjust.dto.req.AdjustAddReqDto;
import cn.mirevo.trade.sal.adjust.dto.req.AdjustAmountReqDto;
import cn.mirevo.trade.sal.adjust.dto.req.AdjustListReqDto;
import cn.mirevo.trade.sal.adjust.dto.req.AdjustModReqDto;
import cn.mirevo.trade.sal.adjust.dto.resp.AdjustAmountRspDto;
import cn.mirevo.trade.sal.adjust.dto.resp.AdjustDetailRespDto;
import cn.mirevo.trade.sal.adjust.dto.resp.AdjustListRespDto;
import cn.mirevo.trade.sal.adjust.service.AdjustService;
import cn.mirevo.trade.sal.finance.service.FinanceService;
import cn.mirevo.trade.sal.order.req.PayRequestReqDto;
import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.utils.LoginUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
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
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TradeTest
class FinAdjustTest extends FinTestBase {

    @Resource
    private AdjustService adjustService;
    @Resource
    private FinanceService financeService;
    @Resource
    private AdjustRecordMapper adjustRecordMapper;
    @Resource
    private OrderRefundMapper orderRefundMapper;
    @Resource
    private OrderRefundReportMapper orderRefundReportMapper;
    @Resource
    private RefundPaymentDetailMapper refundPaymentDetailMapper;
    @Resource
    private PaySettingMapper paySettingMapper;
    @Resource
    private MsgConsumeRecordMapper msgConsumeRecordMapper;
    @Resource
    private PayChannelMapper payChannelMapper;
    @Resource
    private CourseMapper courseMapper;
    @Resource
    private ProductMapper productMapper;
    /**
     * Marks a pay-center order paid before its pay message is published.
     */
    @Resource
    private PayOrderServiceStandIn payOrderService;
    @Resource
    private KafkaTemplate<String, String> kafkaTemplate;
    /**
     * Used by publish to wait until every listener container has a partition assigned.
     */
    @Resource
    private KafkaListenerEndpointRegistry kafkaListeners;

    private CurrentUserInfo user;
    private Order order;
    /**
     * The paid-out refund created in setup; every adjustment request names it by its refund
     * number.
     */
    private OrderRefund refund;

    /**
     * An order paid 8000 and refunded 5000 (payout completed, posted to the refund report); the adjustment refund
     * approvers and the corp's approval and pay apps set up; a 营销主管 signed in.
     */
    @BeforeEach
    void refundedOrder() {
        // This first user is the one requests run as. The two later sign-ins take it as their
        // second argument, and it is made current again afterwards.
        user = signIn("营销主管");
        signIn("课程顾问（内勤岗）", user);
        signIn("总部财务", user);
        LoginUtils.setCurrentUser(user);
        order = order(user, student(user, "调账学员"));
        Product product = new Product();
        product.setCorpId(user.getCorpId());
        product.setBizId(user.getBizId());
        product.setProductCode("PC" + next());
        product.setName("调账产品");
        product.setBizUnitCode("BU");
        product.setProtocolCode("B");
        product.setStatus(1);
        product.setApproveStatus(2);
        // The product and course exist so that the order's course line can point at them below.
        productMapper.insertSelective(product);
        Course course = new Course();
        course.setProductId(product.getId());
        course.setCorpId(user.getCorpId());
        course.setBizId(user.getBizId());
        course.setCourseCode("C" + next());
        course.setCourseName("调账课程");
        course.setStatus(1);
        course.setIsShowSaleCourseCount(0);
        course.setIsPositionRequired(0);
        course.setBizUnitCode("BU");
        course.setBranchSchoolId(7L);
        course.setTeacherId(0L);
        course.setStartDate(new Date());
        course.setEndDate(new Date());
        courseMapper.insertSelective(course);
        OrderCourse orderCourse = courseOf(order);
        orderCourse.setCourseId(course.getId());
        orderCourse.setProductId(product.getId());
        orderCourseMapper.updateByPrimaryKeySelective(orderCourse);
        // Paid 8000 against the 5000 refund set below gives the limits the tests check: at most
        // 5000 collected back and at most 3000 refunded further.
        order.setPaidAmount(8000L);
        order.setPayStatus(3);
        orderMapper.updateByPrimaryKeySelective(order);
        refund = new OrderRefund();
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
        refund.setApproveStatus(2);
        // The refund is approved and its payment state set to 3. adjustRulesRefuseWhatTheyMust
        // shows that adding an adjustment is refused once this state is 1.
        refund.setPaymentStatus(3);
        refund.setAccountType(1);
        refund.setIsDeleted(0);
        refund.setCreateBy(user.getId());
        orderRefundMapper.insertSelective(refund);
        RefundPaymentDetail bank = new RefundPaymentDetail();
        bank.setRefundAmount(5000L);
        bank.setChannelTypeName("银行");
        // Posts the 5000 bank refund to the refund report; this becomes the first row refundRows
        // returns, ahead of any adjustment rows.
        financeService.handleOrderRefundReport(order, refund, Lists.newArrayList(bank));

        // Approval template for adjustment refunds, with the two form fields it fills, so that
        // adding a type 2 record can start an approval and receive an approval number.
        approvalTemplate(user, 8, "学员姓名", "调账单编号");
        PaySetting paySetting = new PaySetting();
        paySetting.setCorpId(user.getCorpId());
        paySetting.setBizId(user.getBizId());
        paySetting.setAppId("app-" + user.getId());
        paySetting.setSecret("pay-secret");
        paySettingMapper.insertSelective(paySetting);
    }

    private AdjustAddReqDto addReq(int type, long price) {
        AdjustAddReqDto reqDto = new AdjustAddReqDto();
        reqDto.setRefundNo(refund.getRefundNo());
        reqDto.setAdjustType(type);
        reqDto.setAdjustPrice(price);
        reqDto.setAdjustReason("调账");
        // Only refund adjustments carry a payee account; collection requests leave these fields
        // unset.
        if (type == 2) {
            reqDto.setAccountType(1);
            reqDto.setAccountName("调账学员");
            reqDto.setAccountNo("6222000011112222");
        }
        return reqDto;
    }

    /**
     * Returns both limits for the setup refund: how much may still be collected and how much may
     * still be refunded.
     */
    private AdjustAmountRspDto maxAmounts() {
        AdjustAmountReqDto reqDto = new AdjustAmountReqDto();
        reqDto.setRefundNo(refund.getRefundNo());
        return adjustService.getMaxPayAndRefundAmount(reqDto);
    }

    private static AdjustListReqDto listReq() {
        AdjustListReqDto reqDto = new AdjustListReqDto();
        PageDto pageDto = new PageDto();
        pageDto.setPageNum(1);
        pageDto.setPageSize(20);
        reqDto.setPageDto(pageDto);
        return reqDto;
    }

    private AdjustRecord adjust(String adjustNo) {
        return adjustRecordMapper.selectByAdjustNo(adjustNo);
    }

    /**
     * An adjustment refund of 2000, applied for and approved: its payout is started and waits.
     */
    private String approvedAdjustRefund() {
        String adjustNo = adjustService.add(addReq(2, 2000L)).getAdjustNo();
        adjustService.updateApproveStatus(user.getCorpId(), adjust(adjustNo).getApproveNo(), 2);
        return adjustNo;
    }

    private List<OrderRefundReport> refundRows() {
        // The tests read index 0 as the setup's refund row, and the rows after it as the ones
        // adjustments posted.
        return orderRefundReportMapper.selectByOrderRefundNo(refund.getRefundNo(), "正确数据");
    }

    @Test
    void managesAdjustmentsOfARefund() {
        // 可调收款：退款额 5000；可调退款：实付 8000 - 退款 5000
        AdjustAmountRspDto max = maxAmounts();
        assertEquals(Long.valueOf(5000L), max.getMaxPayAmount());
        assertEquals(Long.valueOf(3000L), max.getMaxRefundAmount());

        // A collection needs no approval, so it appears in the pay list at once with pay status 1
        // and all 1000 waiting.
        String payNo = adjustService.add(addReq(1, 1000L)).getAdjustNo();
        List<AdjustListRespDto> pays = adjustService.adjustPayList(listReq());
        assertEquals(1, pays.size());
        assertEquals("调账学员", pays.get(0).getStudentName());
        assertEquals(Integer.valueOf(1), pays.get(0).getPayStatus());
        assertEquals(Long.valueOf(1000L), adjustService.queryAmount(payNo).getWaitPayAmount());

        AdjustModReqDto mod = new AdjustModReqDto();
        mod.setAdjustNo(payNo);
        mod.setAdjustType(1);
        mod.setAdjustPrice(1200L);
        mod.setAdjustReason("少收了");
        // Modifying changes the price in place: the order still has one adjustment, now priced at
        // 1200.
        adjustService.mod(mod);
        assertEquals(Long.valueOf(1200L), adjust(payNo).getAdjustPrice());
        assertEquals(1, adjustService.queryByOrderNo(order.getOrderNo()).size());

        // Deleting the only adjustment frees the refund for a new one. The add below depends on
        // this, because only one adjustment may be in progress per refund.
        adjustService.del(payNo);
        assertTrue(adjustService.queryByOrderNo(order.getOrderNo()).isEmpty());

        // 调账退款单发起企微审批，审批通过后发起打款
        String refundNo = adjustService.add(addReq(2, 2000L)).getAdjustNo();
        AdjustRecord applied = adjust(refundNo);
        assertEquals(Integer.valueOf(1), applied.getApproveStatus());
        assertTrue(!applied.getApproveNo().isEmpty());
        // Filtering the refund list by approval status 1 finds the new record.
        AdjustListReqDto inApproval = listReq();
        inApproval.setApproveStatus(1);
        assertEquals(1, adjustService.adjustRefundList(inApproval).size());

        // Sending status 2 with this approval number moves the record to approved, with payment
        // status 1 while it awaits payout.
        adjustService.updateApproveStatus(user.getCorpId(), applied.getApproveNo(), 2);
        List<AdjustListRespDto> byRefund = adjustService.queryByOrderRefundNo(refund.getRefundNo());
        assertEquals(1, byRefund.size());
        assertEquals(Integer.valueOf(2), byRefund.get(0).getApproveStatus());
        assertEquals(Integer.valueOf(1), byRefund.get(0).getPaymentStatus());

        AdjustDetailRespDto detail = adjustService.detail(refundNo);
        assertEquals(Long.valueOf(2000L), detail.getAdjustRecordRespDto().getAdjustPrice());
        assertEquals(Integer.valueOf(1), detail.getAdjustRecordRespDto().getPaymentStatus());
        // The detail joins the adjustment, its refund of 5000 and the original order.
        assertEquals(Long.valueOf(5000L), detail.getOrderRefundDetailRespDto().getRefundAmount());
        assertEquals(order.getOrderNo(), detail.getOrderRefundDetailRespDto().getOrderDetailRespDto().getOrderDto().getOrderNo());
    }

    @Test
    void adjustRulesRefuseWhatTheyMust() {
        // 5001 is one more than the 5000 refunded; 3001 is one more than 8000 paid minus 5000
        // refunded.
        assertRefuses("调账收款金额需小于等于", () -> adjustService.add(addReq(1, 5001L)));
        assertRefuses("调账退款金额需小于等于", () -> adjustService.add(addReq(2, 3001L)));

        // This in-progress refund adjustment blocks both a second add and its own deletion.
        String refundNo = adjustService.add(addReq(2, 2000L)).getAdjustNo();
        // 同一退款单同时只能有一张进行中的调账单；审批中的调账退款单不能删
        assertRefuses("该退款单存在进行中的调账单", () -> adjustService.add(addReq(1, 100L)));
        assertRefuses("不能删除审批中/已通过的调账退款单", () -> adjustService.del(refundNo));

        // 驳回后流程结束，状态不会被回退的审批事件改回
        String approveNo = adjust(refundNo).getApproveNo();
        // A rejection (3) followed by an event carrying 1 leaves the record rejected and
        // completed, with payment status 0. After that it can be deleted.
        adjustService.updateApproveStatus(user.getCorpId(), approveNo, 3);
        adjustService.updateApproveStatus(user.getCorpId(), approveNo, 1);
        AdjustRecord refused = adjust(refundNo);
        assertEquals(Integer.valueOf(3), refused.getApproveStatus());
        assertEquals(Integer.valueOf(1), refused.getIsCompleted());
        assertEquals(Integer.valueOf(0), refused.getPaymentStatus());
        adjustService.del(refundNo);

        // 只有指定角色能新建；退款单须已打款完成
        signIn("总部财务", user);
        // With no adjustment left, the role check refuses this add. Restoring the user and then
        // setting the refund's payment state to 1 isolates the next refusal.
        assertRefuses("角色的用户才能新建调账单", () -> adjustService.add(addReq(1, 100L)));
        LoginUtils.setCurrentUser(user);
        refund.setPaymentStatus(1);
        orderRefundMapper.updateByPrimaryKeySelective(refund);
        assertRefuses("调账单关联的退款单还未打款完成", () -> adjustService.add(addReq(1, 100L)));
    }

    private static void assertRefuses(String message, Executable call) {
        // Any other runtime exception type, or a message without the expected fragment, fails the
        // test with the exception text in the report.
        RuntimeException e = assertThrows(RuntimeException.class, call);
        assertTrue(e instanceof BusinessException || e instanceof IllegalArgumentException, e.toString());
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    /**
     * Stores a channel for the business; pay requests refer to it by id.
     */
    private PayChannel channel(int channelType, String name) {
        PayChannel channel = new PayChannel();
        channel.setName(name);
        channel.setChannelType(channelType);
        channel.setIsWeworkPayOnline(false);
        channel.setBizId(user.getBizId());
        channel.setCorpId(user.getCorpId());
        payChannelMapper.insertSelective(channel);
        return channel;
    }

    private PayRequestReqDto payReq(String adjustNo, long amount, PayChannel channel) {
        PayRequestReqDto reqDto = new PayRequestReqDto();
        // The adjustment number serves as the id of the payment request.
        reqDto.setId(adjustNo);
        reqDto.setAmount(amount);
        reqDto.setPayChannelId(channel.getId());
        return reqDto;
    }

    @Test
    void collectsAnAdjustPaymentThroughThePaymentService() throws Exception {
        PayChannel online = channel(2, "微信扫码");
        PayChannel offline = channel(0, "银行转账");
        String payNo = adjustService.add(addReq(1, 1000L)).getAdjustNo();

        // Through channel type 2 the payment stays pending (status 2) until its pay message
        // arrives. A later 1001 is refused because only 1000 is waiting.
        PayRecord paying = adjustService.pay(payReq(payNo, 600L, online));
        assertEquals(Integer.valueOf(2), paying.getStatus());
        assertEquals(Integer.valueOf(2), adjustService.adjustPayList(listReq()).get(0).getPayStatus());
        assertRefuses("支付金额大于待收金额", () -> adjustService.pay(payReq(payNo, 1001L, offline)));

        // 学员付款后支付中心发出支付消息
        payOrderService.markPaid(paying.getOutTradeNum());
        // The message carries the trade number and a uniqueId derived from it.
        publish("pay_message", JSON.toJSONString(ImmutableMap.of("orderNum", paying.getOutTradeNum(),
                "uniqueId", "paid-" + paying.getOutTradeNum())));
        // After 600 of 1000 arrives, pay status is 4 and 400 is waiting. The report gains a −600
        // row, because collected money is posted as a negative refund.
        awaitAdjust(payNo, a -> a.getPayStatus() == 4);
        assertEquals(Long.valueOf(400L), adjustService.queryAmount(payNo).getWaitPayAmount());
        assertEquals(Long.valueOf(-600L), refundRows().get(1).getRefundAmount());

        // 其余 400 线下收款，收齐后调账单完成
        PayRequestReqDto rest = payReq(payNo, 400L, offline);
        rest.setPayTime(new Date());
        // An offline payment with a pay time settles at once (status 3), and collecting the
        // remaining 400 completes the adjustment.
        assertEquals(Integer.valueOf(3), adjustService.pay(rest).getStatus());
        AdjustRecord paid = adjust(payNo);
        assertEquals(Integer.valueOf(3), paid.getPayStatus());
        assertEquals(Integer.valueOf(1), paid.getIsCompleted());
        assertRefuses("已支付完", () -> adjustService.pay(payReq(payNo, 1L, offline)));
        // The adjustment rows, −600 and −400, sum to −1000.
        assertEquals(-1000L, refundRows().stream().skip(1).mapToLong(OrderRefundReport::getRefundAmount).sum());

        // 收回的 1000 抵回退款：可调收款减少，可调退款增加
        AdjustAmountRspDto max = maxAmounts();
        // The collectable limit drops to 5000 − 1000 = 4000, and the refundable limit rises to
        // 8000 − (5000 − 1000) = 4000.
        assertEquals(Long.valueOf(4000L), max.getMaxPayAmount());
        assertEquals(Long.valueOf(4000L), max.getMaxRefundAmount());
    }

    @Test
    void paysOutAnAdjustRefundThroughPayEvents() throws Exception {
        String adjustNo = approvedAdjustRefund();
        assertEquals(Integer.valueOf(1), adjust(adjustNo).getPaymentStatus());

        payEvent("TransWrongAccount", adjustNo);
        // A wrong-account event fails the payout (status 4) and flags the account for correction.
        AdjustRecord failed = awaitAdjust(adjustNo, a -> a.getPaymentStatus() == 4);
        assertEquals(Integer.valueOf(1), failed.getIsNeedModAccount());

        AdjustAccountModeReqDto account = new AdjustAccountModeReqDto();
        account.setAdjustNo(adjustNo);
        account.setAccountType(2);
        account.setAccountName("调账学员");
        account.setAccountNo("pay@example.com");
        // Correcting the account resets payment to 1 and clears the flag, so the payout can be
        // tried again.
        adjustService.modAccount(account);
        AdjustRecord fixed = adjust(adjustNo);
        assertEquals(Integer.valueOf(1), fixed.getPaymentStatus());
        assertEquals("pay@example.com", fixed.getAccountNo());
        assertEquals(Integer.valueOf(0), fixed.getIsNeedModAccount());

        payEvent("TransAuditPass", adjustNo);
        // Audit pass moves payment to 2; mark-deal moves it to 3, which completes the adjustment.
        awaitAdjust(adjustNo, a -> a.getPaymentStatus() == 2);
        payEvent("TransMarkDeal", adjustNo);
        AdjustRecord done = awaitAdjust(adjustNo, a -> a.getPaymentStatus() == 3);
        assertEquals(Integer.valueOf(1), done.getIsCompleted());
        RefundPaymentDetail probe = new RefundPaymentDetail();
        probe.setBusinessDataType(4);
        probe.setBusinessDataId(done.getId());
        // The payout is recorded as a refund payment detail under business data type 4 with the
        // adjustment's id, for the full 2000.
        assertEquals(Long.valueOf(2000L), refundPaymentDetailMapper.selectOne(probe).getRefundAmount());
        OrderRefundReport adjustRow = refundRows().get(1);
        // Its report row follows the setup row, with refund type −2 and 2000 actually refunded.
        assertEquals(Integer.valueOf(-2), adjustRow.getRefundType());
        assertEquals(Long.valueOf(2000L), adjustRow.getRealRefundAmount());
    }

    @Test
    void refusedPayoutEndsTheAdjustment() throws Exception {
        String adjustNo = approvedAdjustRefund();
        payEvent("TransAuditReject", adjustNo);
        // A rejected payout ends at payment status 5 and still completes the record.
        AdjustRecord refused = awaitAdjust(adjustNo, a -> a.getPaymentStatus() == 5);
        assertEquals(Integer.valueOf(1), refused.getIsCompleted());
        // 打款失败才能改账号
        assertRefuses("退款状态为退款失败的调账单才能编辑账号信息", () -> {
            AdjustAccountModeReqDto account = new AdjustAccountModeReqDto();
            account.setAdjustNo(adjustNo);
            account.setAccountType(1);
            account.setAccountName("调账学员");
            account.setAccountNo("6222");
            adjustService.modAccount(account);
        });
    }

    /**
     * 支付中心再次送达同一调账退款的退款消息：打款明细和退款报表只记一次
     */
    @Test
    void refundMessageDeliveredAgainPaysOutOnce() throws Exception {
        String adjustNo = approvedAdjustRefund();
        RefundDetailDto detail = new RefundDetailDto();
        detail.setAmount(new BigDecimal("0.2"));
        detail.setType(RefundDetailType.REFUND.name());
        detail.setChannelType(PayChannelType.WEIXIN_NATIVE.getValue());
        detail.setSuccDate(new Date());
        // The two messages share one bizRefundNum but differ in uniqueId, so the consumer sees two
        // separate deliveries of one refund. Each is awaited until its consume record leaves
        // status 1 before the next is sent.
        for (String uniqueId : Arrays.asList("refund-" + adjustNo, "again-" + adjustNo)) {
            publish("pay_message", JSON.toJSONString(ImmutableMap.of("bizRefundNum", "AR_" + adjustNo,
                    "uniqueId", uniqueId, "body", JSON.toJSONString(Collections.singletonList(detail)))));
            RefundTestBase.await(() -> {
                MsgConsumeRecord record = msgConsumeRecordMapper.getByTopicAndUnqTag("pay_message", uniqueId);
                return record != null && record.getStatus() != 1;
            });
        }
        AdjustRecord done = adjust(adjustNo);
        assertEquals(Integer.valueOf(PaymentStatusEnum.COMPLETED_PAYMENT.getValue()), done.getPaymentStatus());
        RefundPaymentDetail probe = new RefundPaymentDetail();
        probe.setBusinessDataType(RefundPaymentBusinessTypeEnum.ADJUST_REFUND.getValue());
        probe.setBusinessDataId(done.getId());
        // Only one payment detail and one adjustment report row may result: two report rows in
        // all, counting the setup row.
        assertEquals(1, refundPaymentDetailMapper.select(probe).size());
        assertEquals(2, refundRows().size());
    }

    private void payEvent(String eventType, String adjustNo) throws Exception {
        // bizTransNum is the adjustment number prefixed with AR_, and the uniqueId joins event
        // type and number, so each event type for an adjustment gets its own uniqueId.
        publish("pay_event", JSON.toJSONString(ImmutableMap.of("eventType", eventType, "bizTransNum", "AR_" + adjustNo,
                "uniqueId", eventType + "-" + adjustNo, "eventTime", new Date())));
    }

    private void publish(String topic, String message) throws Exception {
        for (MessageListenerContainer container : kafkaListeners.getListenerContainers()) {
            // Waits for every listener container to have at least one partition assigned before
            // sending, so the consumers are assigned when the message goes out.
            ContainerTestUtils.waitForAssignment(container, 1);
        }
        // get() blocks until the send completes and rethrows a failed send, so the test never
        // moves ahead of an unsent message.
        kafkaTemplate.send(topic, message).get();
    }

    private AdjustRecord awaitAdjust(String adjustNo, Predicate<AdjustRecord> reached) throws InterruptedException {
        // Polls every 200 ms for up to 20 seconds; if the state is never reached, the assertion
        // reports the last record read.
        long deadline = System.currentTimeMillis() + 20_000L;
        AdjustRecord record = adjust(adjustNo);
        while (!reached.test(record) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200L);
            record = adjust(adjustNo);
        }
        assertTrue(reached.test(record), "adjust record stayed " + record);
        return record;
    }
}
