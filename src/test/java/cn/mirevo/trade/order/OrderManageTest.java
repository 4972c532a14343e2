package cn.mirevo.trade.order;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dto.OrderListReqDto;
import cn.mirevo.trade.sal.order.resp.OrderDetailRespDto;
import cn.mirevo.trade.sal.order.resp.OrderListRespDto;
import org.junit.jupiter.api.Test;

import javax.annotation.Resource;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

@TradeTest
class OrderManageTest extends OrderTestBase {

    @Resource
    private OrderMapper orderMapper;

    /**
     * J-ORDER-MANAGE: a new order for a new student, then its detail and the order list.
     */
    @Test
    void addThenDetailAndList() {
        String orderNo = addOrder(1_000_000L);

        Order order = orderMapper.selectByCode(user.getCorpId(), orderNo);
        assertEquals(Integer.valueOf(1), order.getPayStatus());
        assertEquals(Long.valueOf(0L), order.getPaidAmount());

        OrderDetailRespDto detail = orderService.detail(orderNo);
        assertEquals(orderNo, detail.getOrderDto().getOrderNo());
        assertEquals(Long.valueOf(1_000_000L), detail.getOrderDto().getShouldPayAmount());

        List<OrderListRespDto> list = orderService.list(new OrderListReqDto());
        assertEquals(1, list.size());
        assertEquals(orderNo, list.get(0).getOrderNo());
        assertEquals(Long.valueOf(1_000_000L), list.get(0).getRemainAmount());
    }
}
