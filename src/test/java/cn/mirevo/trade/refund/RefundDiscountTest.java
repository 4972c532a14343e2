/*
 * Drives the discount refund service through its life: apply, list, detail, approval callbacks,
 * payee-account edits, refusal of the payout, and the payment statuses that pay events move it
 * through. Each test signs into a new corp and buys a discount, then calls the service as the
 * approval flow and payout events would. It reads rows back through mappers to check the approve
 * status, payment status, the discount's refund flag and the payment records. The private helpers
 * build the apply request, fetch one discount's refund through the service list, and re-read the
 * refund flag from the database.
 */
package cn.mirevo.trade.refund;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.common.dto.StrIdDto;
import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.PaymentStatusEnum;
import cn.mirevo.trade.common.enums.RefundPaymentBusinessTypeEnum;
import cn.mirevo.trade.common.enums.RefundWayEnum;
import cn.mirevo.trade.dal.order.entity.OrderForDiscount;
import cn.mirevo.trade.dal.refund.entity.OrderForDiscountRefund;
import cn.mirevo.trade.dal.refund.entity.RefundPaymentDetail;
import cn.mirevo.trade.dal.refund.mapper.OrderForDiscountRefundMapper;
import cn.mirevo.trade.dal.refund.mapper.RefundPaymentDetailMapper;
import cn.mirevo.trade.dal.refund.mapper.RefundPaymentRecordMapper;
import cn.mirevo.trade.sal.refund.dto.BankAccountDto;
import cn.mirevo.trade.sal.refund.dto.req.DiscountRefundAddReqDto;
import cn.mirevo.trade.sal.refund.dto.req.DiscountRefundListReqDto;
import cn.mirevo.trade.sal.refund.dto.req.ModAccountReqDto;
import cn.mirevo.trade.sal.refund.dto.req.RefusePaymentReqDto;
import cn.mirevo.trade.sal.refund.dto.resp.DiscountRefundDetailRespDto;
import cn.mirevo.trade.sal.refund.dto.resp.DiscountRefundRespDto;
import cn.mirevo.trade.sal.refund.service.DiscountRefundService;
import com.kuaike.common.exception.BusinessException;
import org.junit.jupiter.api.Test;

import javax.annotation.Resource;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

@TradeTest
class RefundDiscountTest extends RefundTestBase {

    @Resource
    private DiscountRefundService discountRefundService;
    @Resource
    private OrderForDiscountRefundMapper orderForDiscountRefundMapper;
    @Resource
    private RefundPaymentRecordMapper refundPaymentRecordMapper;
    @Resource
    private RefundPaymentDetailMapper refundPaymentDetailMapper;

    /**
     * Builds an apply request that pays back to an account of type 2; the amount must match what
     * the service allows for the discount, as discountRefundAmountAndPayoutRules shows.
     */
    private static DiscountRefundAddReqDto refundReq(String orderForDiscountNo, long amount) {
        DiscountRefundAddReqDto reqDto = new DiscountRefundAddReqDto();
        reqDto.setOrderForDiscountNo(orderForDiscountNo);
        reqDto.setRefundReason("不报了");
        reqDto.setRealRefundAmount(amount);
        reqDto.setAccountType(2);
        BankAccountDto account = new BankAccountDto();
        account.setAccountName("王五");
        account.setBankNo("wangwu@example.com");
        reqDto.setBankAccountDto(account);
        return reqDto;
    }

    /**
     * Lists the refunds of one discount through the service and loads the first listed row by its
     * refund number; if no refund exists yet, get(0) throws.
     */
    private OrderForDiscountRefund latestRefund(OrderForDiscount orderForDiscount) {
        DiscountRefundListReqDto listReq = new DiscountRefundListReqDto();
        listReq.setPageDto(RefundOrderRefundTest.page());
        listReq.setOrderForDiscountNo(orderForDiscount.getNum());
        List<DiscountRefundRespDto> list = discountRefundService.list(listReq);
        return orderForDiscountRefundMapper.selectByRefundNo(list.get(0).getRefundNo());
    }

    /**
     * Reads the discount row again, so the flag shows what the service has written since the
     * purchase: 0 before approval, 1 once the refund passes or completes, and back to 0 after a
     * refusal.
     */
    private int isRefund(OrderForDiscount orderForDiscount) {
        return orderForDiscountMapper.selectByPrimaryKey(orderForDiscount.getId()).getIsRefund();
    }

    /**
     * Apply, list, detail, approval passed (the discount is marked refunded and sent to payout).
     */
    @Test
    void appliesAndApprovesADiscountRefund() {
        signInNewCorp();
        OrderForDiscount bought = boughtDiscount(5_000L, 3);
        discountRefundService.add(refundReq(bought.getNum(), 5_000L));

        DiscountRefundListReqDto listReq = new DiscountRefundListReqDto();
        listReq.setPageDto(RefundOrderRefundTest.page());
        List<DiscountRefundRespDto> list = discountRefundService.list(listReq);
        assertEquals(1, list.size());
        assertEquals(bought.getNum(), list.get(0).getOrderForDiscountNo());
        // The listed front money equals the 5_000 paid for the discount.
        assertEquals(Long.valueOf(5_000L), list.get(0).getFrontMoney());
        OrderForDiscountRefund refund = orderForDiscountRefundMapper.selectByRefundNo(list.get(0).getRefundNo());
        assertEquals(ApproveStatusEnum.IN_APPROVAL.getValue(), refund.getApproveStatus().intValue());
        // 无线下支付记录：原路退回
        assertEquals(RefundWayEnum.REFUND_THE_SAME_WAY.getValue(), refund.getRefundWay().intValue());
        // The discount is not flagged as refunded while approval is still pending.
        assertEquals(0, isRefund(bought));

        StrIdDto id = new StrIdDto();
        id.setId(refund.getRefundNo());
        DiscountRefundDetailRespDto detail = discountRefundService.detail(id);
        assertEquals(Long.valueOf(5_000L), detail.getRefundAmount());
        assertEquals(refund.getApproveNo(), detail.getApproveNo());

        // Calls the approval callback directly with the refund's approve number; passing flags the
        // discount, sets the refund to wait for payment and creates a payment record for the full
        // 5_000.
        discountRefundService.updateApproveStatus(user.getCorpId(), refund.getApproveNo(), ApproveStatusEnum.PASSED.getValue());
        refund = orderForDiscountRefundMapper.selectByRefundNo(refund.getRefundNo());
        assertEquals(ApproveStatusEnum.PASSED.getValue(), refund.getApproveStatus().intValue());
        assertEquals(PaymentStatusEnum.WAIT_PAYMENT.getValue(), refund.getPaymentStatus().intValue());
        assertEquals(1, isRefund(bought));
        assertEquals(Long.valueOf(5_000L), refundPaymentRecordMapper.selectByParams(user.getCorpId(),
                RefundPaymentBusinessTypeEnum.ORDER_FOR_DISCOUNT_REFUND.getValue(), refund.getId()).getPaymentAmount());
    }

    /**
     * Wrong payee account, account edited, refund audited and marked paid by pay events.
     */
    @Test
    void paysOutADiscountRefundThroughPayEvents() throws Exception {
        signInNewCorp();
        OrderForDiscount bought = boughtDiscount(8_000L, 3);
        discountRefundService.add(refundReq(bought.getNum(), 8_000L));
        OrderForDiscountRefund refund = latestRefund(bought);
        String refundNo = refund.getRefundNo();
        discountRefundService.updateApproveStatus(user.getCorpId(), refund.getApproveNo(), ApproveStatusEnum.PASSED.getValue());

        // Pay events are keyed by the OFDR_ mark plus the refund number, the same business number
        // that refundList takes.
        publishPayEvent("TransWrongAccount", "OFDR_" + refundNo, null);
        // The status is polled with await rather than read at once. Each await must finish before
        // the next event is published, so the statuses follow FAILED, then ON_PAYMENT, then
        // COMPLETED_PAYMENT in order.
        await(() -> orderForDiscountRefundMapper.selectByRefundNo(refundNo).getPaymentStatus() == PaymentStatusEnum.FAILED.getValue());
        ModAccountReqDto modAccount = new ModAccountReqDto();
        modAccount.setRefundNo(refundNo);
        modAccount.setAccountType(1);
        modAccount.setAccountName("王五");
        modAccount.setBankName("建设银行");
        modAccount.setBankNo("6217000000000003");
        // After the failed payout the account can be edited, and the new bank number is stored on
        // the refund row.
        discountRefundService.modAccount(modAccount);
        assertEquals("6217000000000003", orderForDiscountRefundMapper.selectByRefundNo(refundNo).getBankNo());

        publishPayEvent("RefundAuditPass", "OFDR_" + refundNo, null);
        await(() -> orderForDiscountRefundMapper.selectByRefundNo(refundNo).getPaymentStatus() == PaymentStatusEnum.ON_PAYMENT.getValue());
        publishPayEvent("RefundMarkDeal", "OFDR_" + refundNo, null);
        await(() -> orderForDiscountRefundMapper.selectByRefundNo(refundNo).getPaymentStatus() == PaymentStatusEnum.COMPLETED_PAYMENT.getValue());
        // Completion leaves one payment detail carrying the full 8_000.
        List<RefundPaymentDetail> details = refundPaymentDetailMapper.selectByParams(user.getCorpId(),
                RefundPaymentBusinessTypeEnum.ORDER_FOR_DISCOUNT_REFUND.getValue(), refund.getId());
        assertEquals(1, details.size());
        assertEquals(Long.valueOf(8_000L), details.get(0).getRefundAmount());
    }

    /**
     * The refund of a paid discount is exactly what was paid, of an unpaid one nothing; one refund at a time;
     * refusing the payout gives the discount back.
     */
    @Test
    void discountRefundAmountAndPayoutRules() {
        signInNewCorp();
        OrderForDiscount bought = boughtDiscount(6_000L, 3);
        // For a discount bought with 6_000, both 7_000 and 5_000 are rejected: only the exact paid
        // amount is accepted.
        assertThrows(BusinessException.class, () -> discountRefundService.add(refundReq(bought.getNum(), 7_000L)));
        assertThrows(BusinessException.class, () -> discountRefundService.add(refundReq(bought.getNum(), 5_000L)));
        OrderForDiscount unpaid = boughtDiscount(6_000L, 1);
        // For the discount the test treats as unpaid, even the full 6_000 is refused.
        assertThrows(BusinessException.class, () -> discountRefundService.add(refundReq(unpaid.getNum(), 6_000L)));
        // 未支付的定金优惠退 0 元：无需审批，直接标记已退
        discountRefundService.add(refundReq(unpaid.getNum(), 0L));
        assertEquals(PaymentStatusEnum.COMPLETED_PAYMENT.getValue(), latestRefund(unpaid).getPaymentStatus().intValue());
        assertEquals(1, isRefund(unpaid));

        discountRefundService.add(refundReq(bought.getNum(), 6_000L));
        // A second apply on the same discount is rejected while the first refund is open.
        assertThrows(BusinessException.class, () -> discountRefundService.add(refundReq(bought.getNum(), 6_000L)));
        OrderForDiscountRefund refund = latestRefund(bought);
        discountRefundService.updateApproveStatus(user.getCorpId(), refund.getApproveNo(), ApproveStatusEnum.PASSED.getValue());
        // 迟到的驳回不回退
        discountRefundService.updateApproveStatus(user.getCorpId(), refund.getApproveNo(), ApproveStatusEnum.IN_APPROVAL.getValue());
        assertEquals(ApproveStatusEnum.PASSED.getValue(), latestRefund(bought).getApproveStatus().intValue());

        RefusePaymentReqDto refuse = new RefusePaymentReqDto();
        refuse.setRefundNo(refund.getRefundNo());
        refuse.setRefuseReason("重复申请");
        // Refusing the payout of the passed refund stores the reason and clears the discount's
        // refund flag.
        discountRefundService.refusePayment(refuse);
        OrderForDiscountRefund refused = latestRefund(bought);
        assertEquals(PaymentStatusEnum.REFUSED_PAYMENT.getValue(), refused.getPaymentStatus().intValue());
        assertEquals("重复申请", refused.getRefuseReason());
        assertEquals(0, isRefund(bought));
        // Refusing the same refund a second time throws.
        assertThrows(BusinessException.class, () -> discountRefundService.refusePayment(refuse));
    }
}
