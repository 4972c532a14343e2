/*
 * Declares two parameterless, void operations on order course records.
 */
package cn.mirevo.trade.sal.order.service;

/**
 * 订单课程
 */
public interface OrderCourseService {

    void autoFillOrderCoursePosition();

    void autoFixedStudentHistoryOrderPosition();
}
