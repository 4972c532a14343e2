/*
 * Lombok @Data generates getters, setters, equals, hashCode and toString, so the class is a plain
 * carrier for one course entry of an order, joining course fee and refund fields with order, sales
 * and node fields.
 */
package cn.mirevo.trade.dal.order.dto;

import java.util.Date;

import lombok.Data;

/**
 * <p>
 * 订单课程表
 * </p>
 */
@Data
public class OrderCourseDto {

    /**
     * ID
     */
    private Long id;

    /**
     * 业务ID
     */
    private Long bizId;

    /**
     * 租户ID
     */
    private String corpId;

    /**
     * 订单id
     */
    private Long orderId;

    /**
     * 课程ID
     */
    private Long courseId;

    /**
     * 所属业务单元编码
     */
    private String bizUnitCode;

    /**
     * 课程结束时间
     */
    private Date courseEndDate;

    /**
     * 学费
     */
    private Long tuitionFee;

    /**
     * 杂费
     */
    private Long extraFee;

    /**
     * 课程是否生效
     */
    private Integer isEffective;

    /**
     * 实付金额
     */
    private Long paidAmount;

    /**
     * 退款状态
     */
    private Integer refundStatus;

    /**
     * 协议code
     */
    private String protocolCode;

    /**
     * 优惠金额
     */
    private Long discountAmount;

    /**
     * Order number kept as a String beside the numeric orderId.
     */
    private String orderNo;

    private Long salesId;

    private Long createBy;

    private Long studentId;

    /**
     * Entry, sales and performance nodes each come as an id plus a name; nothing links the two, so
     * setting one leaves the other unchanged.
     */
    private Long entryNodeId;

    private String entryNodeName;

    private Long salesNodeId;

    private String salesNodeName;

    private Long performanceNodeId;

    private String performanceNodeName;

    /**
     * 价差
     */
    private Long priceSpreadAmount;

    /**
     * 折前金额
     */
    private Long totalAmount;

    /**
     * Held as a Long like the other amounts, with no default, so it stays null until set.
     */
    private Long stayFee;

}
