/*
 * Carries one order-course row linked to its main order, student and business unit, with payment
 * and refund status; every field is boxed, so any may be null.
 */
package cn.mirevo.trade.dal.order.dto;

import lombok.Data;

/**
 * Lombok generates accessors, equals, hashCode and toString here.
 */
@Data
public class ClassOrderCourseDto {

    /**
     * 主订单
     */
    private Long orderId;
    /**
     * 订单课程
     */
    private Long orderCourseId;
    /**
     * 课程
     */
    private Long courseId;
    /**
     * 学生
     */
    private Long studentId;
    /**
     * 支付状态
     */
    private Integer payStatus;
    /**
     * 退款状态
     */
    private Integer refundStatus;

    /**
     * 业务单元
     */
    private String bizUnitCode;

}
