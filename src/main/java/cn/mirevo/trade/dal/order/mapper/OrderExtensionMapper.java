package cn.mirevo.trade.dal.order.mapper;

import cn.mirevo.trade.dal.order.entity.OrderExtension;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * queryByOrderId returns one object, so it relies on at most one extension row per order. If
 * several rows match, MyBatis throws TooManyResultsException. No method here takes a tenant key.
 */
public interface OrderExtensionMapper extends Mapper<OrderExtension> {

    /**
     * multi-row insert
     */
    void batchInsert(@Param("list") List<OrderExtension> addOrderExtensions);

    /**
     * extension row of an order
     */
    OrderExtension queryByOrderId(@Param("orderId") Long orderId);

    /**
     * extension rows of orders (callers pass Set and Map.values())
     */
    List<OrderExtension> queryListByOrderIds(@Param("orderIds") Collection<Long> orderIds);

    /**
     * open_course_remind_count + 1 for the orders
     */
    void updateOpenCourseRemindCountByOrderIds(@Param("orderIds") Collection<Long> updateOrderIds);
}
