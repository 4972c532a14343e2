/*
 * Extends Order with productId, courseId, bizUnitCode and studentName; equals and hashCode also
 * compare every inherited Order field.
 */
package cn.mirevo.trade.dal.order.dto;

import cn.mirevo.trade.dal.order.entity.Order;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 订单列表查询结果：订单 + 订单课程/产品/学员
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class OrderQueryResult extends Order {

    private Long productId;

    private Long courseId;

    private String bizUnitCode;

    private String studentName;

}
