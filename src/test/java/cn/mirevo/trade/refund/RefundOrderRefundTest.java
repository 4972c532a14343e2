/*
 * Tests the order refund service on an order paid 100_000: the refundable amount, applying,
 * listing, detail, the approval callbacks that refuse and undo, editing, and deleting. A second
 * test files a transfer whose request carries a new course order. It checks that the new order is
 * created and linked back to the old one, and that the old order is marked transferred without
 * approval. The public refundReq and page helpers are also used by the other refund tests. Each
 * step reads the refund and order rows back to check the approve status and the order's refund
 * status.
 */
package cn.mirevo.trade.refund;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.common.dto.StrIdDto;
import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.RefundStatusEnum;
import cn.mirevo.trade.common.enums.RefundTypeEnum;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.sal.order.dto.StudentDto;
import cn.mirevo.trade.sal.order.req.OrderAddReqDto;
import cn.mirevo.trade.dal.refund.entity.OrderRefund;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundMapper;
import cn.mirevo.trade.sal.refund.dto.BankAccountDto;
import cn.mirevo.trade.sal.refund.dto.req.OrderRefundAddReqDto;
import cn.mirevo.trade.sal.refund.dto.req.OrderRefundDelReqDto;
import cn.mirevo.trade.sal.refund.dto.req.OrderRefundListReqDto;
import cn.mirevo.trade.sal.refund.dto.req.OrderRefundModReqDto;
import cn.mirevo.trade.sal.refund.dto.req.RefundAmountReqDto;
import cn.mirevo.trade.sal.refund.dto.resp.OrderRefundAddRespDto;
import cn.mirevo.trade.sal.refund.dto.resp.OrderRefundDetailRespDto;
import cn.mirevo.trade.sal.refund.dto.resp.OrderRefundRespDto;
import cn.mirevo.trade.sal.refund.service.OrderRefundService;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import org.junit.jupiter.api.Test;

import javax.annotation.Resource;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TradeTest
public class RefundOrderRefundTest extends RefundTestBase {

    @Resource
    private OrderRefundService orderRefundService;
    @Resource
    private OrderRefundMapper orderRefundMapper;

    /**
     * Builds a quit-before-start refund request to an account of type 1 with the given refund and
     * deduction amounts; the transfer test changes its type afterwards.
     */
    public static OrderRefundAddReqDto refundReq(String orderNo, long refundAmount, long deductAmount) {
        OrderRefundAddReqDto reqDto = new OrderRefundAddReqDto();
        reqDto.setOrderNo(orderNo);
        reqDto.setRefundType(RefundTypeEnum.QUIT_BEFORE_START.getValue());
        reqDto.setRefundReason("不想学了");
        reqDto.setRefundAmount(refundAmount);
        reqDto.setDeductAmount(deductAmount);
        reqDto.setAccountType(1);
        BankAccountDto account = new BankAccountDto();
        account.setAccountName("张三");
        account.setBankName("招商银行");
        account.setBankNo("6225880000000001");
        reqDto.setBankAccountDto(account);
        return reqDto;
    }

    /**
     * Static and package-private, so the discount refund test in this package can reuse it.
     */
    static PageDto page() {
        PageDto pageDto = new PageDto();
        pageDto.setPageNum(1);
        pageDto.setPageSize(10);
        return pageDto;
    }

    /**
     * Refundable amount, apply, list, detail, approval refused, edit, approval undone, delete.
     */
    @Test
    void appliesEditsAndDeletesARefund() {
        signInNewCorp();
        Order order = paidOrder(100_000L);

        RefundAmountReqDto amountReq = new RefundAmountReqDto();
        amountReq.setOrderNo(order.getOrderNo());
        amountReq.setRefundType(RefundTypeEnum.QUIT_BEFORE_START.getValue());
        // Before any refund exists, the quit-before-start refundable amount is the whole 100_000
        // paid.
        assertEquals(Long.valueOf(100_000L), orderRefundService.getRefundAmount(amountReq));
        StrIdDto orderId = new StrIdDto();
        orderId.setId(order.getOrderNo());
        // isCanProtocolRefund is called with null as its second argument and reports false for
        // this order.
        assertFalse(orderRefundService.isCanProtocolRefund(orderId, null));

        // A refund of 80_000 plus a deduction of 20_000 accounts for the whole 100_000 paid.
        OrderRefundAddRespDto added = orderRefundService.add(refundReq(order.getOrderNo(), 80_000L, 20_000L));
        OrderRefund refund = orderRefundMapper.selectByCorpIdAndRefundNo(user.getCorpId(), added.getRefundNo());
        assertEquals(ApproveStatusEnum.IN_APPROVAL.getValue(), refund.getApproveStatus().intValue());
        assertFalse(refund.getApproveNo().isEmpty());
        assertEquals(Long.valueOf(80_000L), refund.getRefundAmount());
        // Applying puts the order into REFUNDING while approval runs.
        assertEquals(RefundStatusEnum.REFUNDING.getValue(), orderMapper.selectByPrimaryKey(order.getId()).getRefundStatus().intValue());

        OrderRefundListReqDto listReq = new OrderRefundListReqDto();
        listReq.setPageDto(page());
        List<OrderRefundRespDto> list = orderRefundService.list(listReq);
        assertEquals(1, list.size());
        assertEquals(added.getRefundNo(), list.get(0).getRefundNo());
        // The list row's paidAmount is the order's 100_000, not the 80_000 refund.
        assertEquals(Long.valueOf(100_000L), list.get(0).getPaidAmount());
        StrIdDto refundId = new StrIdDto();
        refundId.setId(added.getRefundNo());
        OrderRefundDetailRespDto detail = orderRefundService.detail(refundId);
        assertEquals(Long.valueOf(80_000L), detail.getRefundAmount());
        assertEquals(order.getOrderNo(), detail.getOrderDetailRespDto().getOrderDto().getOrderNo());

        // 审批驳回：订单恢复正常，退款单可编辑后重新发起审批
        orderRefundService.updateApproveStatus(user.getCorpId(), refund.getApproveNo(), ApproveStatusEnum.REFUSED.getValue());
        assertEquals(RefundStatusEnum.NONE.getValue(), orderMapper.selectByPrimaryKey(order.getId()).getRefundStatus().intValue());
        OrderRefundModReqDto modReq = new OrderRefundModReqDto();
        // BeanUtils.copyProperties copies matching properties from a full-amount request (100_000
        // refunded, 0 deducted) into the edit request; the id is then set to the refund number.
        org.springframework.beans.BeanUtils.copyProperties(refundReq(order.getOrderNo(), 100_000L, 0L), modReq);
        modReq.setId(added.getRefundNo());
        orderRefundService.mod(modReq);
        OrderRefund edited = orderRefundMapper.selectByCorpIdAndRefundNo(user.getCorpId(), added.getRefundNo());
        assertEquals(Long.valueOf(100_000L), edited.getRefundAmount());
        // Editing the refused refund starts approval again and puts the order back into REFUNDING.
        assertEquals(ApproveStatusEnum.IN_APPROVAL.getValue(), edited.getApproveStatus().intValue());
        assertEquals(RefundStatusEnum.REFUNDING.getValue(), orderMapper.selectByPrimaryKey(order.getId()).getRefundStatus().intValue());

        // 审批中的退款单不能删除；撤销后可删除
        OrderRefundDelReqDto delReq = new OrderRefundDelReqDto();
        delReq.setId(added.getRefundNo());
        // Any RuntimeException satisfies this check.
        assertThrows(RuntimeException.class, () -> orderRefundService.del(delReq));
        orderRefundService.updateApproveStatus(user.getCorpId(), edited.getApproveNo(), ApproveStatusEnum.UNDO.getValue());
        orderRefundService.del(delReq);
        // After delete, the refund no longer appears in the corp-scoped lookup or the list, but
        // its row can still be read by primary key.
        assertNull(orderRefundMapper.selectByCorpIdAndRefundNo(user.getCorpId(), added.getRefundNo()));
        assertTrue(orderRefundService.list(listReq).isEmpty());
        assertNotNull(orderRefundMapper.selectByPrimaryKey(refund.getId()));
    }

    /**
     * Transfer: the whole payment carried to a new course order (created through the order
     * service); with nothing refunded it needs no approval and the old order is transferred at once.
     */
    @Test
    void transfersAPaidOrderToANewCourse() {
        signInNewCorp();
        Order order = paidOrder(100_000L);
        // This second order exists only to supply a course; its course becomes the transfer's new
        // course.
        Order other = paidOrder(1L);
        OrderCourse otherCourse = orderCourseMapper.selectByOrderId(user.getCorpId(), other.getId());
        Course newCourse = courseMapper.selectByPrimaryKey(otherCourse.getCourseId());

        OrderRefundAddReqDto reqDto = refundReq(order.getOrderNo(), 0L, 0L);
        reqDto.setRefundType(RefundTypeEnum.TRANSFER_BEFORE_START.getValue());
        OrderAddReqDto newOrder = new OrderAddReqDto();
        newOrder.setCourseCode(newCourse.getCourseCode());
        // The student DTO is left empty; the created order is expected to keep the old order's
        // student.
        newOrder.setStudentDto(new StudentDto());
        // New order total 120_000 = 100_000 carried from the old order + 20_000 still to pay.
        newOrder.setTotalAmount(120_000L);
        newOrder.setCarriedAmount(100_000L);
        newOrder.setPaidAmount(100_000L);
        newOrder.setShouldPayAmount(20_000L);
        newOrder.setSalesId(user.getId());
        reqDto.setOrderAddReqDto(newOrder);
        // With 0 refunded and 0 deducted, add returns the new order's number as well as the refund
        // number.
        OrderRefundAddRespDto added = orderRefundService.add(reqDto);

        Order created = orderMapper.selectByCode(user.getCorpId(), added.getNewOrderNo());
        assertEquals(order.getOrderNo(), created.getOriginOrderNo());
        assertEquals(order.getStudentId(), created.getStudentId());
        assertEquals(Long.valueOf(100_000L), created.getPaidAmount());
        assertEquals(Integer.valueOf(1), created.getIsEffective());
        OrderRefund refund = orderRefundMapper.selectByRefundNo(added.getRefundNo());
        assertEquals(added.getNewOrderNo(), refund.getNewOrderNo());
        // No approval callback is made, yet the refund is already PASSED and the old order is
        // already TRANSFERRED.
        assertEquals(ApproveStatusEnum.PASSED.getValue(), refund.getApproveStatus().intValue());
        assertEquals(RefundStatusEnum.TRANSFERRED.getValue(), orderMapper.selectByPrimaryKey(order.getId()).getRefundStatus().intValue());
    }
}
