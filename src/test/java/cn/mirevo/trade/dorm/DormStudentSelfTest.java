/*
 * Drives a student's deposit through the dorm services from payment to refund. The student signs
 * in and asks for WeChat pay parameters, and the test reads the deposit record the service wrote.
 * It marks that order paid with WeixinPayServiceStandIn.markPaid and passes the queried
 * transaction to handleDepositPaySuccess. A checkout task then starts the refund on a background
 * thread, so the test polls for the refund number before it sends the refund notification itself.
 */
package cn.mirevo.trade.dorm;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.dal.dorm.entity.DormDepositRecord;
import cn.mirevo.trade.dal.dorm.entity.DormStudent;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dto.DormRoomResp;
import cn.mirevo.trade.sal.dorm.dto.req.CheckoutTaskAddReq;
import cn.mirevo.trade.sal.dorm.dto.resp.PayParamsResp;
import cn.mirevo.trade.sal.dorm.dto.resp.StuRoomInfoDto;
import cn.mirevo.trade.sal.dorm.service.DormCheckoutTaskService;
import com.kuaike.common.exception.BusinessException;
import com.wechat.pay.java.service.payments.model.Transaction;
import com.wechat.pay.java.service.refund.model.RefundNotification;
import com.wechat.pay.java.service.refund.model.Status;
import com.wechat.pay.standin.WeixinPayServiceStandIn;
import org.junit.jupiter.api.Test;

import javax.annotation.Resource;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

@TradeTest
class DormStudentSelfTest extends DormTestBase {

    @Resource
    private DormCheckoutTaskService dormCheckoutTaskService;

    @Test
    void paysTheDepositSeesTheRoomAndGetsTheRefund() throws InterruptedException {
        Student student = addStudent("丁同学", 1);
        signInStudent(student);
        StuRoomInfoDto before = dormStudentService.myRoomInfo();
        assertEquals("未交", before.getDepositStatusDesc());
        assertFalse(before.getHasOrder());

        PayParamsResp pay = dormStudentService.getPayParams();
        DormDepositRecord first = lastDeposit(student);
        // The pay parameters must match the record just written: the package value is "prepay_id="
        // followed by that record's prepay id.
        assertEquals("prepay_id=" + first.getPrepayId(), pay.getPackageVal());
        assertNotNull(pay.getPaySign());
        assertEquals(Long.valueOf(10000), first.getAmount());

        // 未付款又发起：关闭旧单，另起一笔
        dormStudentService.getPayParams();
        DormDepositRecord second = lastDeposit(student);
        assertNotEquals(first.getOutTradeNo(), second.getOutTradeNo());
        // The superseded record is left at status 5 and its WeChat order reads CLOSED, so only the
        // second trade number can still be paid.
        assertEquals(5, dormDepositRecordMapper.queryById(first.getId()).getStatus());
        assertEquals(Transaction.TradeStateEnum.CLOSED, weixinPayService.queryOrderByOutTradeNo(first.getOutTradeNo()).getTradeState());

        WeixinPayServiceStandIn.markPaid(second.getOutTradeNo());
        // The handler receives the transaction the pay service reports for the second trade
        // number, not one built in the test.
        dormStudentService.handleDepositPaySuccess(weixinPayService.queryOrderByOutTradeNo(second.getOutTradeNo()));
        assertEquals("已交", dormStudentService.myRoomInfo().getDepositStatusDesc());
        BusinessException again = assertThrows(BusinessException.class, () -> dormStudentService.getPayParams());
        assertEquals("已交押金，暂不支持重复交押金!", again.getMessage());

        DormRoomResp room = addRoom(1, "101", 5);
        DormStudent resident = checkin(room.getId(), student, null);
        signInStudent(student);
        StuRoomInfoDto inRoom = dormStudentService.myRoomInfo();
        assertEquals("101", inRoom.getRoomNo());
        // Type 5 gives four beds, and lock data is present because addRoom paired a lock under the
        // room's alias before creating the room.
        assertEquals(4, inRoom.getBedCount());
        assertNotNull(inRoom.getLockData());

        // 退房时发起退押金（后台线程），微信退款成功的通知到达
        CheckoutTaskAddReq checkout = new CheckoutTaskAddReq();
        checkout.setReporterType(2);
        checkout.setDormStudentIds(Collections.singletonList(resident.getId()));
        dormCheckoutTaskService.add(checkout);
        DormDepositRecord refunding = dormDepositRecordMapper.queryById(second.getId());
        // The background thread writes the refund number, so the loop re-reads the record up to 50
        // times at 100 ms each, about five seconds in all.
        for (int i = 0; i < 50 && refunding.getOutRefundNo() == null; i++) {
            Thread.sleep(100);
            refunding = dormDepositRecordMapper.queryById(second.getId());
        }
        assertEquals(Status.PROCESSING, WeixinPayServiceStandIn.getRefund(refunding.getOutRefundNo()).getStatus());
        RefundNotification notification = new RefundNotification();
        notification.setOutRefundNo(refunding.getOutRefundNo());
        notification.setRefundStatus(Status.SUCCESS);
        notification.setSuccessTime("2024-05-01T10:00:00+08:00");
        dormStudentService.handleRefundEvent(notification);
        assertEquals(1, dormDepositRecordMapper.queryById(second.getId()).getRefunded());
        // After a successful refund the record is marked refunded and the resident's deposit
        // status is 3. The room view then shows the unpaid text again, with the checkout task at
        // status 3.
        assertEquals(3, dormStudentMapper.selectByPrimaryKey(resident.getId()).getDepositStatus());
        StuRoomInfoDto after = dormStudentService.myRoomInfo();
        assertEquals("未交", after.getDepositStatusDesc());
        assertEquals(3, after.getCheckoutTaskStatus());
    }

    @Test
    void wechatPayNeedsTheStudentsOpenId() {
        Student student = addStudent("戊同学", 2);
        // The open id is cleared on the info object that signInStudent returned, and getPayParams
        // is then expected to refuse.
        signInStudent(student).setOpenId(null);
        assertThrows(BusinessException.class, () -> dormStudentService.getPayParams());
    }

    /**
     * Returns the student's latest deposit record in the student's business; a successful
     * getPayParams call adds a newer one, as the second call in the first test shows.
     */
    private DormDepositRecord lastDeposit(Student student) {
        return dormDepositRecordMapper.queryLastByBizIdAndStudentId(student.getBizId(), student.getId());
    }
}
