/*
 * Tests the query side of order refunds: exporting the refund list, and listing, totalling and
 * exporting refund payments. paidRefund writes a completed refund and one payment detail per
 * amount straight through the mappers, so the queries see paid-out refunds without approval or
 * payout. Exports are written to a MockHttpServletResponse and read back with EasyExcel, so the
 * checks concern the sheet's data rows.
 */
package cn.mirevo.trade.refund;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.common.enums.RefundPaymentBusinessTypeEnum;
import cn.mirevo.trade.common.enums.RefundTypeEnum;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.refund.entity.OrderRefund;
import cn.mirevo.trade.dal.refund.entity.RefundPaymentDetail;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundMapper;
import cn.mirevo.trade.dal.refund.mapper.RefundPaymentDetailMapper;
import cn.mirevo.trade.sal.refund.dto.req.OrderRefundListReqDto;
import cn.mirevo.trade.sal.refund.dto.req.OrderRefundRecordListReqDto;
import cn.mirevo.trade.sal.refund.dto.resp.OrderRefundRecrodListRespDto;
import cn.mirevo.trade.sal.refund.service.OrderRefundService;
import com.alibaba.excel.EasyExcel;
import com.google.common.collect.Lists;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import javax.annotation.Resource;
import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

@TradeTest
class RefundQueryTest extends RefundTestBase {

    @Resource
    private OrderRefundService orderRefundService;
    @Resource
    private OrderRefundMapper orderRefundMapper;
    @Resource
    private RefundPaymentDetailMapper refundPaymentDetailMapper;

    /**
     * A refund of the order, already paid out in the given payments.
     */
    private OrderRefund paidRefund(Order order, long... payments) {
        OrderRefund refund = new OrderRefund();
        refund.setBizId(user.getBizId());
        refund.setCorpId(user.getCorpId());
        refund.setRefundNo("R" + next());
        refund.setOrderId(order.getId());
        refund.setOrderNo(order.getOrderNo());
        refund.setBizUnitCode("BU");
        refund.setRefundType(RefundTypeEnum.QUIT_BEFORE_END.getValue());
        refund.setRefundTransfer(1);
        refund.setRefundWay(2);
        // The refund amount is the order's full paid amount, whatever payments are passed in.
        refund.setRefundAmount(order.getPaidAmount());
        refund.setDeductAmount(0L);
        refund.setRefundReason("退课");
        refund.setApproveStatus(2);
        refund.setPaymentStatus(3);
        refund.setIsNeedModAccount(0);
        refund.setCreateBy(user.getId());
        refund.setCreateTime(new Date());
        orderRefundMapper.insertSelective(refund);
        List<RefundPaymentDetail> details = Lists.newArrayList();
        // Each amount becomes one payment detail tied to the refund by business type and the id
        // filled in by the insert, with the refund number as both its business and refund numbers.
        for (long payment : payments) {
            RefundPaymentDetail detail = new RefundPaymentDetail();
            detail.setBizId(user.getBizId());
            detail.setCorpId(user.getCorpId());
            detail.setBusinessDataType(RefundPaymentBusinessTypeEnum.ORDER_REFUND.getValue());
            detail.setBusinessDataId(refund.getId());
            detail.setBizRefundNum(refund.getRefundNo());
            detail.setRefundNum(refund.getRefundNo());
            detail.setChannelTypeName("线下退款");
            detail.setRefundAmount(payment);
            detail.setRefundSuccessTime(new Date());
            details.add(detail);
        }
        refundPaymentDetailMapper.batchInsert(details);
        return refund;
    }

    /**
     * Reads the response body's first sheet; EasyExcel skips one header row by default, so the
     * list holds data rows.
     */
    private static List<Map<Integer, String>> rows(MockHttpServletResponse response) {
        return EasyExcel.read(new ByteArrayInputStream(response.getContentAsByteArray())).sheet().doReadSync();
    }

    /**
     * The refund list of the corp as an Excel sheet.
     */
    @Test
    void exportsTheRefundList() {
        signInNewCorp();
        OrderRefund first = paidRefund(paidOrder(50_000L), 50_000L);
        OrderRefund second = paidRefund(paidOrder(30_000L), 30_000L);

        OrderRefundListReqDto reqDto = new OrderRefundListReqDto();
        reqDto.setPageDto(RefundOrderRefundTest.page());
        MockHttpServletResponse response = new MockHttpServletResponse();
        orderRefundService.exportRefundListFile(reqDto, new MockHttpServletRequest(), response);

        // The export sets the Excel content type; the later-created refund comes first in the
        // sheet.
        assertEquals("application/vnd.ms-excel", response.getContentType());
        List<Map<Integer, String>> rows = rows(response);
        assertEquals(2, rows.size());
        assertEquals(second.getRefundNo(), rows.get(0).get(0));
        assertEquals(first.getRefundNo(), rows.get(1).get(0));

        // 按学员筛选：无此学员时导出为空
        reqDto.setMobile("19900000000");
        // A new response keeps the earlier sheet's bytes out of this read.
        response = new MockHttpServletResponse();
        orderRefundService.exportRefundListFile(reqDto, new MockHttpServletRequest(), response);
        assertEquals(0, rows(response).size());
    }

    /**
     * The payments of course refunds, their total and their export.
     */
    @Test
    void listsTotalsAndExportsRefundPayments() {
        signInNewCorp();
        // Three payments in all: 40_000 and 20_000 for one refund, 10_000 for the other.
        paidRefund(paidOrder(60_000L), 40_000L, 20_000L);
        OrderRefund other = paidRefund(paidOrder(10_000L), 10_000L);

        OrderRefundRecordListReqDto reqDto = new OrderRefundRecordListReqDto();
        reqDto.setPageDto(RefundOrderRefundTest.page());
        List<OrderRefundRecrodListRespDto> records = orderRefundService.refundRecordList(reqDto);
        // Records are per payment, not per refund, and the total count is written back into the
        // page.
        assertEquals(3, records.size());
        assertEquals(Integer.valueOf(3), reqDto.getPageDto().getCount());
        // The refund created last leads the list with its single 10_000 payment.
        assertEquals(other.getRefundNo(), records.get(0).getRefundNum());
        assertEquals(Long.valueOf(10_000L), records.get(0).getRefundAmount());
        // 40_000 + 20_000 + 10_000 = 70_000.
        assertEquals(Long.valueOf(70_000L), orderRefundService.queryRefundRecordAmount(reqDto));

        // A 15_000 minimum drops the 10_000 payment: the total becomes 60_000 and the export has
        // two rows.
        reqDto.setMinAmount(15_000);
        assertEquals(Long.valueOf(60_000L), orderRefundService.queryRefundRecordAmount(reqDto));
        MockHttpServletResponse response = new MockHttpServletResponse();
        orderRefundService.exportRefundRecord(reqDto, new MockHttpServletRequest(), response);
        assertEquals(2, rows(response).size());
    }
}
