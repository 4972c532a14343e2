/*
 * Data access for OrderProtocolRule rows. The generic tk.mybatis Mapper base provides single-table
 * CRUD for the entity, and the two declared lookups add corp-scoped reads, either for one order or
 * for a batch of orders.
 */
package cn.mirevo.trade.dal.order.mapper;

import cn.mirevo.trade.dal.order.entity.OrderProtocolRule;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface OrderProtocolRuleMapper extends Mapper<OrderProtocolRule> {

    /**
     * protocol-rule state of an order
     */
    OrderProtocolRule selectByOrderId(@Param("corpId") String corpId, @Param("orderId") Long orderId);

    /**
     * same for many orders
     */
    List<OrderProtocolRule> selectByOrderIds(@Param("corpId") String corpId, @Param("orderIds") Collection<Long> orderIds);
}
