/*
 * Tests WeCom online collection end to end with the inherited order, course and pay-channel
 * helpers and mappers. The first test marks a channel as WeCom online, creates and pays an order,
 * then adds a bill through the WeCom pay API. It pulls bills twice, with a wrong and then the
 * configured token, and checks the pay record, the order and the stored bill row. The second test
 * checks that a discount-order collection through the same kind of channel is refused.
 */
package cn.mirevo.trade.order;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.common.enums.PayRecordBusinessTypeEnum;
import cn.mirevo.trade.dal.common.entity.PayChannel;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.PayRecord;
import cn.mirevo.trade.sal.finance.dto.req.PullWeworkPayBillReqDto;
import cn.mirevo.trade.sal.order.req.PayRequestReqDto;
import cn.mirevo.trade.sal.order.service.WeworkPayService;
import cn.mirevo.wework.sdk.api.WewokPayApi;
import cn.mirevo.wework.sdk.entity.externalpay.BillListInfo;
import com.google.common.collect.Sets;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.service.impl.ScrmTokenServiceStandIn;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;

import javax.annotation.Resource;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

@TradeTest
class WeworkPayBillTest extends PayTestBase {

    @Resource
    private WeworkPayService weworkPayService;
    @Resource
    private JdbcTemplate jdbcTemplate;
    @Resource
    private WewokPayApi wewokPayApi;
    @Resource
    private ScrmTokenServiceStandIn scrmTokenServiceStandIn;
    @Value("${permission.token}")
    private String permissionToken;

    /**
     * Builds a pull request for the test user's corp, setting it both as the single corp id and as
     * the only member of the corp id set. Only the token varies between calls.
     */
    private PullWeworkPayBillReqDto pullReq(String token) {
        PullWeworkPayBillReqDto reqDto = new PullWeworkPayBillReqDto();
        reqDto.setToken(token);
        reqDto.setCorpId(user.getCorpId());
        reqDto.setCorpIds(Sets.newHashSet(user.getCorpId()));
        return reqDto;
    }

    /**
     * A collection through a WeCom pay product stays paying until the pulled WeCom bill
     * (its product description ends with the pay record's request id) is matched; a pull without the configured
     * token does nothing.
     */
    @Test
    void pullBillsAndMatchPayRecords() {
        // The access token is needed later by addBill, which files the bill under this corp.
        String accessToken = scrmTokenServiceStandIn.authorise(user.getCorpId());
        PayChannel weworkPay = payChannel("企微收款", 0);
        // The assertions below rely on this flag: after paying, the record must carry a WeCom
        // product id.
        weworkPay.setIsWeworkPayOnline(true);
        payChannelMapper.updateByPrimaryKeySelective(weworkPay);
        Course course = course(product("F", 1_000_000L, 0L));
        course.setCoverUrlMediaId("media-1");
        courseMapper.updateByPrimaryKeySelective(course);
        String orderNo = orderService.add(addReq(course, 1_000_000L, freshMobile()));

        PayRecord payRecord = pay(orderNo, 1_000_000L, weworkPay);
        // Right after paying, before any bill is pulled, the record's status is still 2.
        assertEquals(Integer.valueOf(2), payRecordMapper.selectByPrimaryKey(payRecord.getId()).getStatus());
        assertNotNull(payRecord.getWeworkProductId());

        BillListInfo.Commodity commodity = new BillListInfo.Commodity();
        // The part after the last dash is the pay record's request id.
        commodity.setDescription("学员-13800000000-100.00-" + payRecord.getRequestId());
        BillListInfo bill = new BillListInfo();
        // A fresh transaction id keeps the wework_pay_record query below to this bill's row alone.
        bill.setTransactionId("tx-" + fresh());
        bill.setPayTime(new Date(System.currentTimeMillis() / 1000));
        // The bill's fee of 10_000 differs from the record's 1_000_000. The assertions below still
        // expect the record amount and the order's paid amount to stay at 1_000_000.
        bill.setTotalFee(10_000L);
        bill.setTotalRefundFee(0L);
        bill.setTradeState(1);
        bill.setCommodityList(Collections.singletonList(commodity));
        wewokPayApi.addBill(accessToken, bill);

        // With the wrong token the pull changes nothing, so the status is still 2.
        weworkPayService.pullWeworkPayBill(pullReq("wrong-token"));
        assertEquals(Integer.valueOf(2), payRecordMapper.selectByPrimaryKey(payRecord.getId()).getStatus());

        // With the configured token, both the record status and the order pay status become 3.
        weworkPayService.pullWeworkPayBill(pullReq(permissionToken));
        PayRecord paid = payRecordMapper.selectByPrimaryKey(payRecord.getId());
        assertEquals(Integer.valueOf(3), paid.getStatus());
        assertEquals(Long.valueOf(1_000_000L), paid.getAmount());
        Order order = order(orderNo);
        assertEquals(Integer.valueOf(3), order.getPayStatus());
        assertEquals(Long.valueOf(1_000_000L), order.getPaidAmount());
        // The pulled bill is saved exactly once, linked to the matched request id and the pulling
        // corp.
        List<Map<String, Object>> saved = jdbcTemplate.queryForList(
                "SELECT request_id, corp_id, total_fee FROM wework_pay_record WHERE transaction_id = ?", bill.getTransactionId());
        assertEquals(1, saved.size());
        assertEquals(payRecord.getRequestId(), saved.get(0).get("request_id"));
        assertEquals(user.getCorpId(), saved.get(0).get("corp_id"));
    }

    /**
     * A WeCom online pay channel collects orders only: a discount order's collection through it is refused.
     */
    @Test
    void weworkOnlinePayCollectsOrdersOnly() {
        PayChannel weworkPay = payChannel("企微收款", 0);
        weworkPay.setIsWeworkPayOnline(true);
        payChannelMapper.updateByPrimaryKeySelective(weworkPay);
        // The refusal is raised by payService.pay itself, and the exact message is compared.
        PayRequestReqDto reqDto = payReq(addOrder(1_000_000L), 1_000_000L, weworkPay);
        reqDto.setBusinessType(PayRecordBusinessTypeEnum.ORDER_FOR_DISCOUNT.getValue());
        assertEquals("企微在线收款仅支持订单收款",
                assertThrows(BusinessException.class, () -> payService.pay(reqDto)).getMessage());
    }
}
