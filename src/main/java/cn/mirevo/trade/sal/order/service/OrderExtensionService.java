/*
 * Declares order extension operations; OrderServiceImpl.add calls isOldStudentOrder on the
 * inserted order, then insertOrderExtension with that flag set.
 */
package cn.mirevo.trade.sal.order.service;

import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderExtension;

/**
 * 订单扩展信息
 */
public interface OrderExtensionService {

    void fixOrderIsOldStudent();

    boolean isOldStudentOrder(Order order);

    void insertOrderExtension(Order order, OrderExtension reqDto);
}
