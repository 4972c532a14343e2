/*
 * Declares discount operations on orders: pricing the discounts in a request, storing the results
 * for an order, reading them back by order id, and listing or summing orders by discount. In
 * OrderServiceImpl.add, calcDiscountAmount runs before the order exists, with the order number
 * passed as null. addBatch runs only after the order is inserted and takes the computed results.
 */
package cn.mirevo.trade.sal.order.service;

import cn.mirevo.trade.dal.order.dto.OrderStatisticsAmountResult;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderDiscount;
import cn.mirevo.trade.sal.discount.dto.resp.DiscountListRespDto;
import cn.mirevo.trade.sal.order.req.DiscountAmountReqDto;
import cn.mirevo.trade.sal.order.req.DiscountOrderReqDto;
import cn.mirevo.trade.sal.order.resp.DiscountAmountRespDto;
import cn.mirevo.trade.sal.order.resp.OrderListRespDto;

import java.util.List;

/**
 * 订单优惠
 */
public interface OrderDiscountService {

    List<DiscountAmountRespDto> calcDiscountAmount(DiscountAmountReqDto reqDto, String orderNo);

    List<Long> addBatch(Order order, List<DiscountAmountRespDto> discountAmountRespDtos);

    List<OrderDiscount> getRecordsByOrderId(Long orderId);

    List<DiscountListRespDto> getDiscountInfoByOrderId(Long orderId);

    List<OrderListRespDto> getOrderListByDiscount(DiscountOrderReqDto reqDto);

    OrderStatisticsAmountResult getOrderSummaryByDiscount(DiscountOrderReqDto reqDto);
}
