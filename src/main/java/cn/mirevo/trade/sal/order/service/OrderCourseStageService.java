/*
 * Declares order course stage operations; OrderServiceImpl.add calls batchInsert right after each
 * new OrderCourse row is inserted.
 */
package cn.mirevo.trade.sal.order.service;

import cn.mirevo.trade.dal.order.entity.OrderCourse;

/**
 * 订单课程阶段
 */
public interface OrderCourseStageService {

    void batchInsert(OrderCourse orderCourse);

    void fixUnPayOrder();
}
