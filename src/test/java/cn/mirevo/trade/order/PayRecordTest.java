/*
 * Exercises the pay-record functions of PayService. The first test lists the corp's pay records
 * with the issuer's name and remaining amount, sums them, and exports them to Excel. The second
 * corrects a record's pay time, the order's entry organisation and the record's pay channel. Each
 * correction must show on the pay record or order and also in the order's pay report. Both tests
 * build their own channels, order and payments through the PayTestBase helpers, then read the
 * results back through the mappers.
 */
package cn.mirevo.trade.order;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.dal.common.entity.PayChannel;
import cn.mirevo.trade.dal.order.entity.OrderPayReport;
import cn.mirevo.trade.dal.order.entity.PayRecord;
import cn.mirevo.trade.dal.order.mapper.OrderPayReportMapper;
import cn.mirevo.trade.sal.order.req.ModEntryNodeReqDto;
import cn.mirevo.trade.sal.order.req.ModPayChannelReqDto;
import cn.mirevo.trade.sal.order.req.ModPayTimeReqDto;
import cn.mirevo.trade.sal.order.req.PayRecordListReqDto;
import cn.mirevo.trade.sal.order.resp.PayRecordListRespDto;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import javax.annotation.Resource;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TradeTest
class PayRecordTest extends PayTestBase {

    @Resource
    private OrderPayReportMapper orderPayReportMapper;

    /**
     * The corp's pay records with their total and the issuer's name, and their Excel export.
     */
    @Test
    void listTotalAndExport() throws Exception {
        // Channel type 0 is collected offline, so these payments are recorded without going
        // through the pay center.
        PayChannel cash = payChannel("现金", 0);
        String orderNo = addOrder(1_000_000L);
        PayRecord first = pay(orderNo, 400_000L, cash);
        pay(orderNo, 100_000L, cash);
        // A sparse entity carrying only the id and issuer, so updateByPrimaryKeySelective changes
        // just the issuer of the first payment.
        PayRecord issued = new PayRecord();
        issued.setId(first.getId());
        issued.setIssuer(user.getId());
        payRecordMapper.updateByPrimaryKeySelective(issued);

        // An empty request means no filter, so both payments of this corp are listed.
        List<PayRecordListRespDto> list = payService.list(new PayRecordListReqDto());
        assertEquals(2, list.size());
        // Index 1 is the earlier 400,000 payment, so the newest payment comes first. Its remaining
        // amount is 1,000,000 − (400,000 + 100,000) = 500,000, which is the order's balance after
        // both payments, not after this one alone (that would be 600,000).
        PayRecordListRespDto firstRow = list.get(1);
        assertEquals(orderNo, firstRow.getOrderNo());
        assertEquals(Long.valueOf(400_000L), firstRow.getAmount());
        assertEquals("现金", firstRow.getPayChannelDesc());
        assertEquals(user.getName(), firstRow.getIssuerName());
        assertEquals(Long.valueOf(500_000L), firstRow.getRemainAmount());
        // The total over the same empty filter is the sum of both payments: 400,000 + 100,000 =
        // 500,000.
        assertEquals(Long.valueOf(500_000L), payService.queryPayRecordAmount(new PayRecordListReqDto()));

        MockHttpServletResponse response = new MockHttpServletResponse();
        // The export writes the workbook into the mock response body, which is read back as bytes.
        payService.export(new PayRecordListReqDto(), new MockHttpServletRequest(), response);
        byte[] xlsx = response.getContentAsByteArray();
        assertTrue(xlsx.length > 0);
        // An .xlsx file is a ZIP archive, so its first two bytes are 'P' and 'K'.
        assertEquals('P', xlsx[0]);
        assertEquals('K', xlsx[1]);
    }

    /**
     * A pay record's pay time, the order's entry organisation and the pay channel are corrected,
     * with the order's pay report.
     */
    @Test
    void fixPayTimeEntryNodeAndChannel() {
        PayChannel cash = payChannel("现金", 0);
        PayChannel pos = payChannel("POS", 0);
        String orderNo = addOrder(1_000_000L);
        PayRecord payRecord = pay(orderNo, 400_000L, cash);

        // Sets the time three days back (3 × 24 × 3600 × 1000 = 259,200,000 ms), cut to whole
        // seconds. Dividing by 1000 and multiplying back drops the milliseconds, so the value read
        // back can compare equal.
        Date payTime = new Date(System.currentTimeMillis() / 1000 * 1000 - 3L * 24 * 3600 * 1000);
        ModPayTimeReqDto payTimeReq = new ModPayTimeReqDto();
        payTimeReq.setOrderNo(orderNo);
        payTimeReq.setPayId(payRecord.getId());
        payTimeReq.setPayTime(payTime);
        payService.modPayTime(payTimeReq);

        ModEntryNodeReqDto entryReq = new ModEntryNodeReqDto();
        entryReq.setOrderNo(orderNo);
        // The entry organisation is changed on the order by its number; id 77 and its name are
        // both given, and both are checked on the order and in the report.
        entryReq.setEntryNodeId(77L);
        entryReq.setEntryNodeName("东区");
        payService.modEntryNodeId(entryReq);

        ModPayChannelReqDto channelReq = new ModPayChannelReqDto();
        channelReq.setOrderNo(orderNo);
        channelReq.setPayId(payRecord.getId());
        // Switches the first payment from the cash channel to the POS channel, by the channel's
        // id.
        channelReq.setPayChannelId(pos.getId());
        payService.modPayChannel(channelReq);

        PayRecord fixed = payRecordMapper.selectByPrimaryKey(payRecord.getId());
        // The corrected pay time is read back from the record's updateTime, which is where
        // modPayTime leaves it.
        assertEquals(payTime, fixed.getUpdateTime());
        assertEquals(pos.getId(), fixed.getPayChannelId());
        assertEquals(Long.valueOf(77L), order(orderNo).getEntryNodeId());
        assertEquals("东区", order(orderNo).getEntryNodeName());
        // The order's pay report, looked up by corp and order number, must follow all three
        // corrections: pay time, entry organisation name and channel name.
        OrderPayReport report = orderPayReportMapper.selectByCorpIdAndOrderNo(user.getCorpId(), orderNo).get(0);
        assertEquals(payTime, report.getPayTime());
        assertEquals("东区", report.getEntryBranchSchoolName());
        assertEquals("POS", report.getPayChannelName());
    }
}
