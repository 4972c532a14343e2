package cn.mirevo.trade.dal.order.mapper;

import cn.mirevo.trade.dal.order.entity.OrderDiscount;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * Scoping is mixed: selectOfdIdByOrderId takes corpId, while the other lookups take only an id.
 * Its boxed Long return comes back null, not 0, when no row matches.
 */
public interface OrderDiscountMapper extends Mapper<OrderDiscount> {

    /**
     * multi-row insert
     */
    void insertBatch(@Param("list") List<OrderDiscount> orderDiscounts);

    /**
     * discounts applied to an order
     */
    List<OrderDiscount> selectByOrderId(@Param("orderId") Long orderId);

    /**
     * order_for_discount_id used by the order
     */
    Long selectOfdIdByOrderId(@Param("corpId") String corpId, @Param("orderId") Long orderId);

    /**
     * order ids that used a discount
     */
    List<Long> selectOrderIdsByDiscountId(@Param("discountId") Long discountId);
}
