/*
 * Follows one order refund from approval to payout, with the payment side driven by events
 * published to pay_event. After the approval passes, the refund waits for payment. A payment
 * record then carries its amount and the business refund number "OR_" + refundNo, the same key
 * each published event uses. The test sends the events in this order: wrong account, account edit
 * through modAccount, audit pass, then mark-deal. After each event, await waits until the stored
 * payment status shows its effect before the next step runs.
 */
package cn.mirevo.trade.refund;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.PaymentStatusEnum;
import cn.mirevo.trade.common.enums.RefundPaymentBusinessTypeEnum;
import cn.mirevo.trade.common.enums.RefundStatusEnum;
import cn.mirevo.trade.common.enums.RefundWayEnum;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.refund.entity.OrderRefund;
import cn.mirevo.trade.dal.refund.entity.RefundPaymentDetail;
import cn.mirevo.trade.dal.refund.entity.RefundPaymentRecord;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundMapper;
import cn.mirevo.trade.dal.refund.mapper.RefundPaymentDetailMapper;
import cn.mirevo.trade.dal.refund.mapper.RefundPaymentRecordMapper;
import cn.mirevo.trade.sal.approval.dto.req.ApprovalPayRecordReq;
import cn.mirevo.trade.sal.approval.dto.resp.ApprovalPayRecordResp;
import cn.mirevo.trade.sal.approval.service.ApprovalFianceService;
import cn.mirevo.trade.sal.refund.dto.req.ModAccountReqDto;
import cn.mirevo.trade.sal.refund.service.OrderRefundService;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import org.junit.jupiter.api.Test;

import javax.annotation.Resource;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

@TradeTest
class RefundPayoutTest extends RefundTestBase {

    @Resource
    private OrderRefundService orderRefundService;
    @Resource
    private ApprovalFianceService approvalFianceService;
    @Resource
    private OrderRefundMapper orderRefundMapper;
    @Resource
    private RefundPaymentRecordMapper refundPaymentRecordMapper;
    @Resource
    private RefundPaymentDetailMapper refundPaymentDetailMapper;

    /**
     * Reloads the refund by number so each check sees its latest stored state.
     */
    private OrderRefund refund(String refundNo) {
        return orderRefundMapper.selectByRefundNo(refundNo);
    }

    /**
     * The approval passes, the refund goes to the payment service as a transfer; its events
     * (wrong account, account edited, audit passed, marked paid) arrive on pay_event and move the refund to paid.
     */
    @Test
    void paysOutAnApprovedRefundThroughPayEvents() throws Exception {
        signInNewCorp();
        Order order = paidOrder(100_000L);
        // 100_000 paid: 90_000 refunded and 10_000 deducted, together matching the amount
        // received.
        String refundNo = orderRefundService.add(RefundOrderRefundTest.refundReq(order.getOrderNo(), 90_000L, 10_000L)).getRefundNo();
        OrderRefund applied = refund(refundNo);
        // 无线上支付，退款方式为转账
        assertEquals(RefundWayEnum.TRANSFER.getValue(), applied.getRefundWay().intValue());

        orderRefundService.updateApproveStatus(user.getCorpId(), applied.getApproveNo(), ApproveStatusEnum.PASSED.getValue());
        assertEquals(PaymentStatusEnum.WAIT_PAYMENT.getValue(), refund(refundNo).getPaymentStatus().intValue());
        // Found by corp, the order-refund business type and the refund's id; it holds the 90_000
        // to pay out, not the deduction.
        RefundPaymentRecord record = refundPaymentRecordMapper.selectByParams(user.getCorpId(),
                RefundPaymentBusinessTypeEnum.ORDER_REFUND.getValue(), applied.getId());
        assertEquals(Long.valueOf(90_000L), record.getPaymentAmount());
        assertEquals("OR_" + refundNo, record.getBizRefundNo());
        // 财务的打款流水：支付中心的转账（仍在处理中）
        ApprovalPayRecordReq payRecordReq = new ApprovalPayRecordReq();
        // Finance's pay records are searched by spNo, set here to the refund number.
        payRecordReq.setSpNo(refundNo);
        payRecordReq.setPageDto(new PageDto());
        List<ApprovalPayRecordResp> transfers = approvalFianceService.getPayRecordList(payRecordReq);
        assertEquals(1, transfers.size());
        // The stored 90_000 is shown as "900", the amount divided by 100; the trade time is still
        // empty because the transfer has not completed.
        assertEquals("900", transfers.get(0).getTradeAmt());
        assertNull(transfers.get(0).getTradeTime());
        // The service writes the total match count back into the PageDto it was given.
        assertEquals(Integer.valueOf(1), payRecordReq.getPageDto().getCount());

        // The channel message inside the event's JSON becomes the fail reason, and the refund is
        // flagged as needing an account change.
        publishPayEvent("TransWrongAccount", "OR_" + refundNo, "{\"transChannelResult\":{\"thirdPartMsg\":\"户名不符\"}}");
        await(() -> refund(refundNo).getPaymentStatus() == PaymentStatusEnum.FAILED.getValue());
        assertEquals("户名不符", refund(refundNo).getFailReason());
        assertEquals(Integer.valueOf(1), refund(refundNo).getIsNeedModAccount());

        ModAccountReqDto modAccount = new ModAccountReqDto();
        modAccount.setRefundNo(refundNo);
        modAccount.setAccountType(1);
        modAccount.setAccountName("李四");
        modAccount.setBankName("工商银行");
        modAccount.setBankNo("6222020000000002");
        // Editing the account of the failed refund returns it to waiting for payment under the new
        // account holder.
        orderRefundService.modAccount(modAccount);
        OrderRefund modified = refund(refundNo);
        assertEquals(PaymentStatusEnum.WAIT_PAYMENT.getValue(), modified.getPaymentStatus().intValue());
        assertEquals("李四", modified.getAccountName());

        // Audit pass moves payment to in progress; mark-deal completes it, marks the order
        // refunded and adds one payment detail for 90_000 with a success time.
        publishPayEvent("TransAuditPass", "OR_" + refundNo, null);
        await(() -> refund(refundNo).getPaymentStatus() == PaymentStatusEnum.ON_PAYMENT.getValue());
        publishPayEvent("TransMarkDeal", "OR_" + refundNo, null);
        await(() -> refund(refundNo).getPaymentStatus() == PaymentStatusEnum.COMPLETED_PAYMENT.getValue());
        assertEquals(RefundStatusEnum.REFUNDED.getValue(), orderMapper.selectByPrimaryKey(order.getId()).getRefundStatus().intValue());
        List<RefundPaymentDetail> details = refundPaymentDetailMapper.selectByParams(user.getCorpId(),
                RefundPaymentBusinessTypeEnum.ORDER_REFUND.getValue(), applied.getId());
        assertEquals(1, details.size());
        assertEquals(Long.valueOf(90_000L), details.get(0).getRefundAmount());
        assertNotNull(details.get(0).getRefundSuccessTime());
    }
}
