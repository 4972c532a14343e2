/*
 * MyBatis mapper for OrderQualifier rows. It adds one corp-scoped lookup keyed by order id to the
 * CRUD it inherits from the generic Mapper.
 */
package cn.mirevo.trade.dal.order.mapper;

import cn.mirevo.trade.dal.order.entity.OrderQualifier;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface OrderQualifierMapper extends Mapper<OrderQualifier> {

    /**
     * qualification (admission) info of an order
     */
    OrderQualifier selectByOrderId(@Param("corpId") String corpId, @Param("orderId") Long orderId);
}
