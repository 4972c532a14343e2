/*
 * Covers price-spread refunds, which return part of a paid order's price, through
 * RefundPriceSpreadService. The tests cover applying, editing after a refused approval, passing
 * approval, payout through pay_event messages keyed "PS_" + refundNo, listing, totals, export and
 * the amount limits. Results are checked against rows read back through the mappers, with latest
 * giving the newest spread of an order. paidSpread writes a paid-out spread and its payment detail
 * straight through the mappers, so the listing tests skip approval and payout. The amount a spread
 * may refund is what was received less the order's priceSpreadAmount, as priceSpreadAmountRules
 * works out.
 */
package cn.mirevo.trade.refund;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.common.dto.StrIdDto;
import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.PaymentStatusEnum;
import cn.mirevo.trade.common.enums.RefundPaymentBusinessTypeEnum;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderPayReport;
import cn.mirevo.trade.dal.order.mapper.OrderPayReportMapper;
import cn.mirevo.trade.dal.refund.entity.OrderRefundPriceSpread;
import cn.mirevo.trade.dal.refund.entity.RefundPaymentDetail;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundPriceSpreadMapper;
import cn.mirevo.trade.dal.refund.mapper.RefundPaymentDetailMapper;
import cn.mirevo.trade.dal.refund.mapper.RefundPaymentRecordMapper;
import cn.mirevo.trade.sal.refund.dto.req.PriceSpreadAddReqDto;
import cn.mirevo.trade.sal.refund.dto.req.PriceSpreadListReqDto;
import cn.mirevo.trade.sal.refund.dto.req.PriceSpreadModReqDto;
import cn.mirevo.trade.sal.refund.dto.req.PriceSpreadPaymentRecordListReqDto;
import cn.mirevo.trade.sal.refund.dto.resp.PriceSpreadDetailRespDto;
import cn.mirevo.trade.sal.refund.dto.resp.PriceSpreadListRespDto;
import cn.mirevo.trade.sal.finance.dto.resp.PriceSpreadPaymentRecordRespDto;
import cn.mirevo.trade.sal.refund.service.RefundPriceSpreadService;
import com.alibaba.excel.EasyExcel;
import com.google.common.collect.Lists;
import com.kuaike.common.exception.BusinessException;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import javax.annotation.Resource;
import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

@TradeTest
class RefundPriceSpreadTest extends RefundTestBase {

    @Resource
    private RefundPriceSpreadService refundPriceSpreadService;
    @Resource
    private OrderRefundPriceSpreadMapper priceSpreadMapper;
    @Resource
    private RefundPaymentRecordMapper refundPaymentRecordMapper;
    @Resource
    private RefundPaymentDetailMapper refundPaymentDetailMapper;
    @Resource
    private OrderPayReportMapper orderPayReportMapper;

    /**
     * Add request for the given amount with a fixed bank-card account; the edit test copies its
     * fields into a mod request.
     */
    private static PriceSpreadAddReqDto spreadReq(String orderNo, long amount) {
        PriceSpreadAddReqDto reqDto = new PriceSpreadAddReqDto();
        reqDto.setOrderNo(orderNo);
        reqDto.setRefundReasonId(1);
        reqDto.setRefundAmount(amount);
        reqDto.setAccountType(1);
        reqDto.setAccountName("赵六");
        reqDto.setAccountNo("6228480000000004");
        reqDto.setBankName("农业银行");
        return reqDto;
    }

    /**
     * Newest spread of the order within the signed-in business; after an edit it returns the same
     * row.
     */
    private OrderRefundPriceSpread latest(Order order) {
        return priceSpreadMapper.queryLatestRecordByBizIdAndOrderNo(user.getBizId(), order.getOrderNo());
    }

    /**
     * Apply, the order's spreads, list, detail, approval refused, edit, approval passed (payout sent).
     */
    @Test
    void appliesEditsAndApprovesAPriceSpreadRefund() {
        signInNewCorp();
        Order order = paidOrder(100_000L);
        // A new spread waits for approval, keeps the 100_000 paid before it and flags the order as
        // having a spread refund.
        refundPriceSpreadService.add(spreadReq(order.getOrderNo(), 10_000L));
        OrderRefundPriceSpread spread = latest(order);
        assertEquals(ApproveStatusEnum.IN_APPROVAL.getValue(), spread.getApproveStatus().intValue());
        assertEquals(Long.valueOf(100_000L), spread.getOldPaidAmount());
        assertEquals(Integer.valueOf(1), orderMapper.selectByPrimaryKey(order.getId()).getIsRefundPriceSpread());

        StrIdDto orderId = new StrIdDto();
        orderId.setId(order.getOrderNo());
        // The order's own spread list and the paged list both show the single spread just added.
        assertEquals(spread.getRefundNo(), refundPriceSpreadService.getListByOrderNo(orderId).get(0).getRefundNo());
        PriceSpreadListReqDto listReq = new PriceSpreadListReqDto();
        listReq.setPageDto(RefundOrderRefundTest.page());
        List<PriceSpreadListRespDto> list = refundPriceSpreadService.list(listReq);
        assertEquals(1, list.size());
        assertEquals(Long.valueOf(10_000L), list.get(0).getRefundAmount());
        StrIdDto refundId = new StrIdDto();
        refundId.setId(spread.getRefundNo());
        // The detail carries the approve number and embeds the full order detail.
        PriceSpreadDetailRespDto detail = refundPriceSpreadService.detail(refundId);
        assertEquals(spread.getApproveNo(), detail.getApproveNo());
        assertEquals(order.getOrderNo(), detail.getOrderDetailRespDto().getOrderDto().getOrderNo());

        refundPriceSpreadService.updateApproveStatus(user.getCorpId(), spread.getApproveNo(), ApproveStatusEnum.REFUSED.getValue());
        PriceSpreadModReqDto modReq = new PriceSpreadModReqDto();
        // Copies the matching properties of a 15_000 add request onto the mod request, so only the
        // refund number remains to set.
        org.springframework.beans.BeanUtils.copyProperties(spreadReq(order.getOrderNo(), 15_000L), modReq);
        modReq.setRefundNo(spread.getRefundNo());
        refundPriceSpreadService.mod(modReq);
        OrderRefundPriceSpread edited = latest(order);
        // Same id: mod edits the refused spread in place and sends it back to approval with the
        // new amount.
        assertEquals(spread.getId(), edited.getId());
        assertEquals(Long.valueOf(15_000L), edited.getRefundAmount());
        assertEquals(ApproveStatusEnum.IN_APPROVAL.getValue(), edited.getApproveStatus().intValue());

        // Approval is passed through the edited row's approve number; the payment record then
        // holds the edited 15_000.
        refundPriceSpreadService.updateApproveStatus(user.getCorpId(), edited.getApproveNo(), ApproveStatusEnum.PASSED.getValue());
        assertEquals(PaymentStatusEnum.WAIT_PAYMENT.getValue(), latest(order).getPaymentStatus().intValue());
        assertEquals(Long.valueOf(15_000L), refundPaymentRecordMapper.selectByParams(user.getCorpId(),
                RefundPaymentBusinessTypeEnum.PRICE_SPREAD.getValue(), spread.getId()).getPaymentAmount());
    }

    /**
     * Wrong account, account edited, audited and marked paid by pay events; the order's
     * price-difference total grows by the amount paid.
     */
    @Test
    void paysOutAPriceSpreadRefundThroughPayEvents() throws Exception {
        signInNewCorp();
        Order order = paidOrder(100_000L);
        // 订单付款时财务记下的缴费流水
        OrderPayReport payReport = new OrderPayReport();
        // The spread's payout is preceded by a current pay record for the full 100_000, all of it
        // as extra fee.
        payReport.setBizId(user.getBizId());
        payReport.setCorpId(user.getCorpId());
        payReport.setOrderNo(order.getOrderNo());
        payReport.setBizUnitCode("BU");
        payReport.setTuitionFee(0L);
        payReport.setExtraFee(100_000L);
        payReport.setProtocolCode("F");
        payReport.setStudentId(order.getStudentId());
        payReport.setPayChannelName("现金");
        payReport.setPaidAmount(100_000L);
        payReport.setPaidTuitionFee(0L);
        payReport.setPaidExtraFee(100_000L);
        payReport.setPayTime(new Date());
        payReport.setRemark("正确数据");
        payReport.setIsCurrent(1);
        orderPayReportMapper.insertSelective(payReport);
        refundPriceSpreadService.add(spreadReq(order.getOrderNo(), 12_000L));
        OrderRefundPriceSpread spread = latest(order);
        refundPriceSpreadService.updateApproveStatus(user.getCorpId(), spread.getApproveNo(), ApproveStatusEnum.PASSED.getValue());

        // The same event sequence as for order refunds, keyed PS_ plus the refund number; the
        // account edit after the failure uses account type 2 with a non-bank account number.
        publishPayEvent("TransWrongAccount", "PS_" + spread.getRefundNo(), null);
        await(() -> latest(order).getPaymentStatus() == PaymentStatusEnum.FAILED.getValue());
        PriceSpreadModReqDto modAccount = new PriceSpreadModReqDto();
        modAccount.setRefundNo(spread.getRefundNo());
        modAccount.setAccountType(2);
        modAccount.setAccountName("赵六");
        modAccount.setAccountNo("zhaoliu@example.com");
        refundPriceSpreadService.modAccount(modAccount);
        assertEquals("zhaoliu@example.com", latest(order).getAccountNo());

        publishPayEvent("TransAuditPass", "PS_" + spread.getRefundNo(), null);
        await(() -> latest(order).getPaymentStatus() == PaymentStatusEnum.ON_PAYMENT.getValue());
        publishPayEvent("TransMarkDeal", "PS_" + spread.getRefundNo(), null);
        await(() -> latest(order).getPaymentStatus() == PaymentStatusEnum.COMPLETED_PAYMENT.getValue());
        // Completion raises the order's price-difference total to the 12_000 paid and records one
        // payment detail.
        assertEquals(Long.valueOf(12_000L), orderMapper.selectByPrimaryKey(order.getId()).getPriceSpreadAmount());
        assertEquals(1, refundPaymentDetailMapper.selectByParams(user.getCorpId(),
                RefundPaymentBusinessTypeEnum.PRICE_SPREAD.getValue(), spread.getId()).size());
    }

    /**
     * A price difference paid out, as the payout leaves it.
     */
    private void paidSpread(Order order, long amount) {
        // The spread copies the order's current total and paid amounts as its old amounts; approve
        // status 2 and payment status 3 are written as raw values.
        OrderRefundPriceSpread spread = new OrderRefundPriceSpread();
        spread.setBizId(user.getBizId());
        spread.setCorpId(user.getCorpId());
        spread.setRefundNo("S" + next());
        spread.setOrderId(order.getId());
        spread.setOrderNo(order.getOrderNo());
        spread.setProtocolCode("F");
        spread.setBizUnitCode("BU");
        spread.setOldTotalAmount(order.getTotalAmount());
        spread.setOldPaidAmount(order.getPaidAmount());
        spread.setRefundAmount(amount);
        spread.setRefundWay(2);
        spread.setRefundReasonId(2);
        spread.setApproveStatus(2);
        spread.setPaymentStatus(3);
        spread.setCreateBy(user.getId());
        // The detail below links to the spread by its id, so it relies on the insert filling that
        // id in.
        priceSpreadMapper.insertSelective(spread);
        RefundPaymentDetail detail = new RefundPaymentDetail();
        detail.setBizId(user.getBizId());
        detail.setCorpId(user.getCorpId());
        detail.setBusinessDataType(RefundPaymentBusinessTypeEnum.PRICE_SPREAD.getValue());
        detail.setBusinessDataId(spread.getId());
        // One detail per call, for the full amount, under the spread's refund number.
        detail.setRefundNum(spread.getRefundNo());
        detail.setChannelTypeName("线下退款");
        detail.setRefundAmount(amount);
        detail.setRefundSuccessTime(new Date());
        refundPaymentDetailMapper.batchInsert(Lists.newArrayList(detail));
    }

    /**
     * The price differences paid out, their total and their export.
     */
    @Test
    void listsTotalsAndExportsPriceSpreadPayments() {
        signInNewCorp();
        Order order = paidOrder(100_000L);
        // Two paid spreads on two orders: 8_000 of 100_000 and 3_000 of 50_000.
        paidSpread(order, 8_000L);
        paidSpread(paidOrder(50_000L), 3_000L);

        PriceSpreadPaymentRecordListReqDto reqDto = new PriceSpreadPaymentRecordListReqDto();
        List<PriceSpreadPaymentRecordRespDto> records = refundPriceSpreadService.paymentRecordList(reqDto);
        assertEquals(2, records.size());
        // The later spread is listed first, so the first order's record sits at index 1.
        PriceSpreadPaymentRecordRespDto first = records.get(1);
        assertEquals(order.getOrderNo(), first.getOrderNo());
        assertEquals(Long.valueOf(100_000L), first.getOldPaidAmount());
        // New paid amount is 100_000 − 8_000 = 92_000; the reason text comes from reason id 2 set
        // by paidSpread.
        assertEquals(Long.valueOf(92_000L), first.getNewPaidAmount());
        assertEquals("退住宿费", first.getRefundReason());
        // Sum of the successful spread payments: 8_000 + 3_000 = 11_000.
        assertEquals(Long.valueOf(11_000L), refundPriceSpreadService.refundSuccessTotalAmount(reqDto));

        // A 5_000 minimum leaves only the 8_000 payment, both in the total and in the export.
        reqDto.setMinAmount(5_000);
        assertEquals(Long.valueOf(8_000L), refundPriceSpreadService.refundSuccessTotalAmount(reqDto));
        MockHttpServletResponse response = new MockHttpServletResponse();
        refundPriceSpreadService.export(reqDto, new MockHttpServletRequest(), response);
        // EasyExcel reads the first sheet and by default treats one row as header, so rows holds
        // data rows only; column 0 is the order number.
        List<Map<Integer, String>> rows = EasyExcel.read(new ByteArrayInputStream(response.getContentAsByteArray())).sheet().doReadSync();
        assertEquals(1, rows.size());
        assertEquals(order.getOrderNo(), rows.get(0).get(0));
    }

    /**
     * The price difference refunded may not exceed what is still received; one at a time; only normal orders.
     */
    @Test
    void priceSpreadAmountRules() {
        signInNewCorp();
        Order order = paidOrder(50_000L);
        paidSpread(order, 0L);
        Order update = new Order();
        update.setId(order.getId());
        // 50_000 received with 20_000 already refunded as spreads leaves 30_000.
        update.setPriceSpreadAmount(20_000L);
        orderMapper.updateByPrimaryKeySelective(update);
        // One unit over the 30_000 left is refused; exactly 30_000 is accepted, and its old paid
        // amount is the 30_000 net of earlier spreads.
        assertThrows(BusinessException.class, () -> refundPriceSpreadService.add(spreadReq(order.getOrderNo(), 30_001L)));
        refundPriceSpreadService.add(spreadReq(order.getOrderNo(), 30_000L));
        assertEquals(Long.valueOf(30_000L), latest(order).getOldPaidAmount());
        // A further spread is refused while the 30_000 one is open, even though the order's spread
        // total is unchanged.
        assertThrows(BusinessException.class, () -> refundPriceSpreadService.add(spreadReq(order.getOrderNo(), 1_000L)));

        Order refunding = paidOrder(50_000L);
        update.setId(refunding.getId());
        // Nulling priceSpreadAmount keeps the reused selective update from writing 20_000 onto the
        // second order; only the refund status 4 is written.
        update.setPriceSpreadAmount(null);
        update.setRefundStatus(4);
        orderMapper.updateByPrimaryKeySelective(update);
        // A spread on the order with that refund status is refused.
        assertThrows(BusinessException.class, () -> refundPriceSpreadService.add(spreadReq(refunding.getOrderNo(), 1_000L)));
    }
}
