/*
 * Tests the order service end to end: adding an order for a new student, reading its detail and
 * the order list, turning a refund into a transfer order, and the amounts still to pay. Each test
 * runs as a freshly signed-in user of a new corp and builds its own product and course, so queries
 * see only that test's orders. Payments go through the shared pay helpers, and state is read back
 * from the order row after each step.
 */
package cn.mirevo.trade.order;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.dal.common.entity.PayChannel;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dto.OrderListReqDto;
import cn.mirevo.trade.sal.order.dto.StudentDto;
import cn.mirevo.trade.sal.order.req.OrderAddReqDto;
import cn.mirevo.trade.sal.order.resp.OrderDetailRespDto;
import cn.mirevo.trade.sal.order.resp.OrderListRespDto;
import cn.mirevo.trade.sal.order.resp.QueryOrderAmountRespDto;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

@TradeTest
class OrderManageTest extends PayTestBase {

    /**
     * A new order for a new student, then its detail and the order list.
     */
    @Test
    void addThenDetailAndList() {
        // addOrder makes a product under protocol "F" with no front money, a course for it and an
        // order for a new student whose total and amount to pay are both 1_000_000.
        String orderNo = addOrder(1_000_000L);

        Order order = order(orderNo);
        // A new order starts at pay status 1 with nothing paid; the other tests show 4 once part
        // is paid and 3 once it is all paid.
        assertEquals(Integer.valueOf(1), order.getPayStatus());
        assertEquals(Long.valueOf(0L), order.getPaidAmount());

        OrderDetailRespDto detail = orderService.detail(orderNo);
        assertEquals(orderNo, detail.getOrderDto().getOrderNo());
        assertEquals(Long.valueOf(1_000_000L), detail.getOrderDto().getShouldPayAmount());

        // An empty request lists every order the corp can see. The list holds exactly one entry
        // because signIn gives each test a fresh corp.
        List<OrderListRespDto> list = orderService.list(new OrderListReqDto());
        assertEquals(1, list.size());
        assertEquals(orderNo, list.get(0).getOrderNo());
        // Nothing is paid yet, so the remaining amount equals the full 1_000_000.
        assertEquals(Long.valueOf(1_000_000L), list.get(0).getRemainAmount());

        OrderListReqDto byStudent = new OrderListReqDto();
        // A student query that matches no student filters the list down to nothing rather than
        // being ignored.
        byStudent.setStudentQuery("nobody");
        assertEquals(0, orderService.list(byStudent).size());
    }

    /**
     * Refund transfer: the refund flow adds the new order for the same student with the carried
     * amount, not yet effective; the transfer done, the old order is transferred and the new one effective.
     */
    @Test
    void transferOrder() {
        String originNo = addOrder(1_000_000L);
        Order origin = order(originNo);
        // The new course costs 800_000. Carrying 300_000 from the origin order leaves 800_000 -
        // 300_000 = 500_000 to pay, which is why shouldPayAmount is set to that figure.
        Course course = course(product("F", 800_000L, 0L));
        OrderAddReqDto reqDto = addReq(course, 800_000L, origin.getMobile());
        StudentDto studentDto = new StudentDto();
        studentDto.setId(origin.getStudentId());
        // Only the student id is given, so the transfer order is bound to the origin's existing
        // student rather than creating a new one.
        reqDto.setStudentDto(studentDto);
        reqDto.setOriginOrderNo(originNo);
        reqDto.setIsEffective(0);
        reqDto.setCarriedAmount(300_000L);
        reqDto.setShouldPayAmount(500_000L);

        // The carried 300_000 counts as paid, so the transfer order starts part paid (status 4).
        // It stays not effective until the origin is settled.
        Order transfer = order(orderService.add(reqDto));
        assertEquals(origin.getStudentId(), transfer.getStudentId());
        assertEquals(Long.valueOf(300_000L), transfer.getPaidAmount());
        assertEquals(Integer.valueOf(4), transfer.getPayStatus());
        assertEquals(Integer.valueOf(0), transfer.getIsEffective());

        // Moving the origin order to refund status 3 is what completes the transfer. It makes the
        // new order effective and links it from the origin's detail.
        orderService.updateRefundStatus(origin, 3, user.getId());
        assertEquals(Integer.valueOf(3), order(originNo).getRefundStatus());
        assertEquals(Integer.valueOf(1), order(transfer.getOrderNo()).getIsEffective());
        assertEquals(transfer.getOrderNo(), orderService.detail(originNo).getOrderDto().getTransferOrderNo());
    }

    /**
     * What is still to pay, and the least one payment takes (the front money first, then
     * 100); an order needs its student, salesman and amounts.
     */
    @Test
    void amountsToPay() {
        // paySetting is called before the order is added so the pay configuration exists for the
        // amount queries and the cash payment.
        paySetting();
        PayChannel cash = payChannel("现金", 0);
        // The product asks for 200_000 front money. That front money becomes the least first
        // payment.
        Course course = course(product("F", 1_000_000L, 200_000L));
        OrderAddReqDto reqDto = addReq(course, 1_000_000L, freshMobile());
        reqDto.setStayFee(50_000L);
        // The stay fee is added on top of the course price: 1_000_000 + 50_000 = 1_050_000 to pay.
        reqDto.setShouldPayAmount(1_050_000L);
        String orderNo = orderService.add(reqDto);

        QueryOrderAmountRespDto amount = orderService.queryOrderAmount(orderNo);
        assertEquals(Long.valueOf(1_050_000L), amount.getTotalAmount());
        assertEquals(Long.valueOf(1_050_000L), amount.getShouldPayAmount());
        // Before any payment, the least acceptable payment is the product's front money of
        // 200_000.
        assertEquals(Long.valueOf(200_000L), amount.getMinWaitPayAmount());

        // This 300_000 cash payment covers the front money and leaves 1_050_000 - 300_000 =
        // 750_000 to pay. From then on the least payment drops to 100.
        pay(orderNo, 300_000L, cash);
        amount = orderService.queryOrderAmount(orderNo);
        assertEquals(Long.valueOf(300_000L), amount.getPaidAmount());
        assertEquals(Long.valueOf(750_000L), amount.getShouldPayAmount());
        assertEquals(Long.valueOf(100L), amount.getMinWaitPayAmount());

        // Each request below breaks one input rule, and add is expected to reject each one with
        // IllegalArgumentException: no salesman, an empty student name, and a discount amount with
        // no discounts.
        OrderAddReqDto noSales = addReq(course, 1_000_000L, freshMobile());
        noSales.setSalesId(null);
        assertThrows(IllegalArgumentException.class, () -> orderService.add(noSales));
        OrderAddReqDto noStudentName = addReq(course, 1_000_000L, freshMobile());
        noStudentName.getStudentDto().setName("");
        assertThrows(IllegalArgumentException.class, () -> orderService.add(noStudentName));
        OrderAddReqDto discountWithoutDiscounts = addReq(course, 1_000_000L, freshMobile());
        discountWithoutDiscounts.setDiscountAmount(1L);
        assertThrows(IllegalArgumentException.class, () -> orderService.add(discountWithoutDiscounts));
    }
}
