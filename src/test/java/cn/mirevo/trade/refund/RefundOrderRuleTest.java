/*
 * Checks the rules an order refund must pass through OrderRefundService: the amount, who may
 * apply, which orders are blocked, approval and payout refusal, and the exam result sent with a
 * refund. Each test signs in a new corp, creates a paid order, calls the service and then reads
 * the stored rows back through the mappers. It reads them back rather than relying on the
 * service's return values. Order state is re-read through orderMapper because the Order returned
 * by paidOrder keeps its creation-time values. RefundOrderRefundTest.refundReq builds the
 * requests; its second and third arguments are the refund and deduction amounts.
 */
package cn.mirevo.trade.refund;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.PaymentStatusEnum;
import cn.mirevo.trade.common.enums.RefundStatusEnum;
import cn.mirevo.trade.common.enums.RefundTypeEnum;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourseScore;
import cn.mirevo.trade.dal.order.entity.OrderExtension;
import cn.mirevo.trade.dal.order.entity.OrderRefundScore;
import cn.mirevo.trade.dal.order.mapper.OrderCourseScoreMapper;
import cn.mirevo.trade.dal.order.mapper.OrderRefundScoreMapper;
import cn.mirevo.trade.dal.order.mapper.OrderExtensionMapper;
import cn.mirevo.trade.dal.refund.entity.OrderRefund;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundMapper;
import cn.mirevo.trade.sal.refund.dto.req.RefundAmountReqDto;
import cn.mirevo.trade.sal.refund.dto.req.RefusePaymentReqDto;
import cn.mirevo.trade.sal.refund.service.OrderRefundService;
import com.kuaike.common.exception.BusinessException;
import org.junit.jupiter.api.Test;

import javax.annotation.Resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TradeTest
class RefundOrderRuleTest extends RefundTestBase {

    /**
     * Service under test; the mappers below read back the rows it writes so each rule can be
     * checked in storage.
     */
    @Resource
    private OrderRefundService orderRefundService;
    @Resource
    private OrderRefundMapper orderRefundMapper;
    @Resource
    private OrderExtensionMapper orderExtensionMapper;
    @Resource
    private OrderCourseScoreMapper orderCourseScoreMapper;
    @Resource
    private OrderRefundScoreMapper orderRefundScoreMapper;

    /**
     * Reads the refund status from the stored row, since the Order passed in still holds the value
     * it had when it was created.
     */
    private int refundStatus(Order order) {
        return orderMapper.selectByPrimaryKey(order.getId()).getRefundStatus();
    }

    /**
     * Refund + deduction must equal what was received less the price differences already refunded.
     */
    @Test
    void refundsExactlyWhatWasReceived() {
        signInNewCorp();
        Order order = paidOrder(100_000L);
        Order update = new Order();
        update.setId(order.getId());
        // Records 20_000 of the 100_000 received as price differences already refunded, so 100_000
        // − 20_000 = 80_000 remains refundable.
        update.setPriceSpreadAmount(20_000L);
        orderMapper.updateByPrimaryKeySelective(update);
        RefundAmountReqDto amountReq = new RefundAmountReqDto();
        amountReq.setOrderNo(order.getOrderNo());
        amountReq.setRefundType(RefundTypeEnum.QUIT_BEFORE_END.getValue());
        assertEquals(Long.valueOf(80_000L), orderRefundService.getRefundAmount(amountReq));

        // 退款超出已收、少于已收、扣款超出已收：都拒绝，订单不受影响
        assertThrows(IllegalArgumentException.class,
                () -> orderRefundService.add(RefundOrderRefundTest.refundReq(order.getOrderNo(), 100_000L, 0L)));
        // The call before asks 100_000 + 0, above the 80_000 still held; this one asks 70_000 + 0,
        // below it, so both are rejected.
        assertThrows(IllegalArgumentException.class,
                () -> orderRefundService.add(RefundOrderRefundTest.refundReq(order.getOrderNo(), 70_000L, 0L)));
        // Here 0 + 90_000: the deduction alone already exceeds the 80_000.
        assertThrows(IllegalArgumentException.class,
                () -> orderRefundService.add(RefundOrderRefundTest.refundReq(order.getOrderNo(), 0L, 90_000L)));
        // The three rejected calls changed neither the order's refund status nor the refund list.
        assertEquals(RefundStatusEnum.NONE.getValue(), refundStatus(order));
        assertTrue(orderRefundService.list(listAll()).isEmpty());

        // 60_000 refunded plus 20_000 deducted is exactly 80_000, so this request is accepted, and
        // the stored refund amount is the refund part only.
        String refundNo = orderRefundService.add(RefundOrderRefundTest.refundReq(order.getOrderNo(), 60_000L, 20_000L)).getRefundNo();
        assertEquals(Long.valueOf(60_000L), orderRefundMapper.selectByRefundNo(refundNo).getRefundAmount());
    }

    /**
     * Request with only a page set and no filters, so list returns every refund of the signed-in
     * corp.
     */
    private static cn.mirevo.trade.sal.refund.dto.req.OrderRefundListReqDto listAll() {
        cn.mirevo.trade.sal.refund.dto.req.OrderRefundListReqDto reqDto = new cn.mirevo.trade.sal.refund.dto.req.OrderRefundListReqDto();
        reqDto.setPageDto(RefundOrderRefundTest.page());
        return reqDto;
    }

    /**
     * Who may refund which order: advisers only, one refund per order, not invoiced or refund-locked orders;
     * a refund of nothing needs no approval.
     */
    @Test
    void refusesRefundsTheOrderDoesNotAllow() {
        signInNewCorp();
        Order order = paidOrder(50_000L);
        // Renames the signed-in role in place: with the finance name the add is refused, and the
        // adviser name restored below lets later adds past the role check.
        user.getCurRole().setRoleName("总部财务");
        assertThrows(BusinessException.class,
                () -> orderRefundService.add(RefundOrderRefundTest.refundReq(order.getOrderNo(), 50_000L, 0L)));
        user.getCurRole().setRoleName("课程顾问（总部）");

        OrderExtension extension = new OrderExtension();
        extension.setOrderId(order.getId());
        // An extension row with invoice status 1 is enough to block the refund.
        extension.setInvoiceStatus(1);
        orderExtensionMapper.insertSelective(extension);
        assertThrows(BusinessException.class,
                () -> orderRefundService.add(RefundOrderRefundTest.refundReq(order.getOrderNo(), 50_000L, 0L)));
        // Status 0 goes out in the same update as the confine value, so only the confine value can
        // stop the next add.
        extension.setInvoiceStatus(0);
        // 限制退款（第 2 位），转课不受限
        extension.setConfineValue(2);
        orderExtensionMapper.updateByPrimaryKeySelective(extension);
        assertThrows(BusinessException.class,
                () -> orderRefundService.add(RefundOrderRefundTest.refundReq(order.getOrderNo(), 50_000L, 0L)));
        // A confine value of 1 does not block the refund, so the adds below get past this check.
        extension.setConfineValue(1);
        orderExtensionMapper.updateByPrimaryKeySelective(extension);

        // 全额扣款：无需审批和打款，直接退费完成
        String refundNo = orderRefundService.add(RefundOrderRefundTest.refundReq(order.getOrderNo(), 0L, 50_000L)).getRefundNo();
        // A full deduction is stored as passed and paid at once; the empty approve number shows
        // nothing was sent for approval.
        OrderRefund refund = orderRefundMapper.selectByRefundNo(refundNo);
        assertEquals(ApproveStatusEnum.PASSED.getValue(), refund.getApproveStatus().intValue());
        assertEquals(PaymentStatusEnum.COMPLETED_PAYMENT.getValue(), refund.getPaymentStatus().intValue());
        assertEquals("", refund.getApproveNo());
        assertEquals(RefundStatusEnum.REFUNDED.getValue(), refundStatus(order));
        // 同一订单不能再退
        assertThrows(BusinessException.class,
                () -> orderRefundService.add(RefundOrderRefundTest.refundReq(order.getOrderNo(), 0L, 50_000L)));
    }

    /**
     * Approval results only move forward; finance refuses only a refund waiting for payout, which frees the order.
     */
    @Test
    void approvalAndPayoutRefusalRules() {
        signInNewCorp();
        Order order = paidOrder(40_000L);
        // A 40_000 refund with no deduction starts in approval, which is why the first refusal
        // below fails.
        String refundNo = orderRefundService.add(RefundOrderRefundTest.refundReq(order.getOrderNo(), 40_000L, 0L)).getRefundNo();
        OrderRefund refund = orderRefundMapper.selectByRefundNo(refundNo);
        RefusePaymentReqDto refuse = new RefusePaymentReqDto();
        refuse.setRefundNo(refundNo);
        refuse.setRefuseReason("账户异常");
        // 审批中的退款单不能拒绝打款
        assertThrows(BusinessException.class, () -> orderRefundService.refusePayment(refuse));

        // Passing the approval moves the refund to waiting for payment and the order to refunding.
        orderRefundService.updateApproveStatus(user.getCorpId(), refund.getApproveNo(), ApproveStatusEnum.PASSED.getValue());
        // 通过后迟到的驳回不回退
        orderRefundService.updateApproveStatus(user.getCorpId(), refund.getApproveNo(), ApproveStatusEnum.IN_APPROVAL.getValue());
        // The reload shows the later in-approval call changed nothing.
        refund = orderRefundMapper.selectByRefundNo(refundNo);
        assertEquals(ApproveStatusEnum.PASSED.getValue(), refund.getApproveStatus().intValue());
        assertEquals(PaymentStatusEnum.WAIT_PAYMENT.getValue(), refund.getPaymentStatus().intValue());
        assertEquals(RefundStatusEnum.REFUNDING.getValue(), refundStatus(order));

        // Refusal works now that payment is waiting; it stores the reason and puts the order's
        // refund status back to none.
        orderRefundService.refusePayment(refuse);
        refund = orderRefundMapper.selectByRefundNo(refundNo);
        assertEquals(PaymentStatusEnum.REFUSED_PAYMENT.getValue(), refund.getPaymentStatus().intValue());
        assertEquals("账户异常", refund.getFailReason());
        assertEquals(RefundStatusEnum.NONE.getValue(), refundStatus(order));
        // A second refusal fails because the refund is no longer waiting for payout.
        assertThrows(BusinessException.class, () -> orderRefundService.refusePayment(refuse));
        // An unknown refund number yields null from the mapper rather than an error.
        assertNull(orderRefundMapper.selectByRefundNo("nothing" + refundNo));
    }

    /**
     * An exam result given with the refund is recorded as the order's score, linked to the refund, awaiting approval.
     */
    @Test
    void recordsTheExamResultGivenWithTheRefund() {
        signInNewCorp();
        Order order = paidOrder(30_000L);
        cn.mirevo.trade.sal.refund.dto.req.OrderRefundAddReqDto reqDto = RefundOrderRefundTest.refundReq(order.getOrderNo(), 0L, 30_000L);
        reqDto.setExamPass(false);
        reqDto.setExamTypeText("笔试");
        // Attachments arrive as one quoted list string; its first entry becomes the score's
        // attachment1Url.
        reqDto.setAttachmentUrls("['https://files.example.com/score.png']");
        String refundNo = orderRefundService.add(reqDto).getRefundNo();

        // The score is looked up by corp and order and returned as a single row.
        OrderCourseScore score = orderCourseScoreMapper.selectByCorpAndOrderId(user.getCorpId(), order.getId());
        assertEquals(Boolean.FALSE, score.getExamPass());
        assertEquals("https://files.example.com/score.png", score.getAttachment1Url());
        // The score waits for approval even though this full-deduction refund completes at once.
        assertEquals(ApproveStatusEnum.IN_APPROVAL.getValue(), score.getApproveStatus().intValue());
        // 无协议规则的订单不判定规则
        assertEquals(Long.valueOf(0L), score.getProtocolRuleId());
        // The link row ties the refund number to the id of the score created above.
        OrderRefundScore link = orderRefundScoreMapper.queryByRefundNo(user.getCorpId(), refundNo);
        assertEquals(score.getId(), link.getScoreId());
    }
}
