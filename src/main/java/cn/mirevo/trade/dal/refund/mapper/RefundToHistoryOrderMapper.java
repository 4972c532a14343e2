/*
 * Reads and deletes RefundToHistoryOrder rows linked to an order refund id: it lists them, deletes
 * them together with a corp id, or reads a single to-order number, whose parameter is bound as
 * orderId.
 */
package cn.mirevo.trade.dal.refund.mapper;

import cn.mirevo.trade.dal.refund.entity.RefundToHistoryOrder;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface RefundToHistoryOrderMapper extends Mapper<RefundToHistoryOrder> {

    List<RefundToHistoryOrder> selectByOrderRefundId(@Param(value = "orderRefundId") Long orderRefundId);

    void deleteByOrderRefundId(@Param(value = "corpId") String corpId, @Param(value = "orderRefundId") Long orderRefundId);

    String selectToOrderNoByRefundOrderId(@Param(value = "orderId") Long refundOrderId);

}
