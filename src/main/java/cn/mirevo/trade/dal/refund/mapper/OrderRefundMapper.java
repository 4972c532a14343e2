/*
 * Reads and writes OrderRefund records through MyBatis, on top of the generic tk.mybatis Mapper
 * operations. Lookups go by corp id together with an approval number, refund number, order id,
 * order numbers or discount order id. A shared OrderRefundQuery drives a list and its count. The
 * write methods change the payment status by id or run del by corp id and refund number.
 */
package cn.mirevo.trade.dal.refund.mapper;

import cn.mirevo.trade.dal.refund.dto.OrderRefundQuery;
import cn.mirevo.trade.dal.refund.entity.OrderRefund;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface OrderRefundMapper extends Mapper<OrderRefund> {

    /**
     * The second argument is bound under the name approveNo, so the mapped SQL refers to it by
     * that name even though the method name says SpNo.
     */
    OrderRefund selectByCorpIdAndSpNo(@Param(value = "corpId") String corpId, @Param(value = "approveNo") String approveNo);

    List<OrderRefund> queryListByQueryParams(OrderRefundQuery orderRefundQuery);

    Integer selectCountByQueryParams(OrderRefundQuery orderRefundQuery);

    OrderRefund selectByCorpIdAndRefundNo(@Param(value = "corpId") String corpId, @Param(value = "refundNo") String refundNo);

    void updatePaymentStatus(@Param(value = "paymentStatus") Integer paymentStatus, @Param(value = "refuseReason") String refuseReason, @Param(value = "userId") Long userId, @Param(value = "id") Long id);


    OrderRefund selectByRefundNo(@Param(value = "refundNo") String refundNo);


    OrderRefund selectLatestRecordByOrderId(@Param(value = "corpId") String corpId, @Param("orderId") Long orderId);

    List<OrderRefund> queryListByRefundNos(@Param(value = "refundNos") Collection<String> refundNos);

    List<OrderRefund> queryListByCorpIdAndOrderNos(@Param(value = "corpId") String corpId, @Param("orderNos") Collection<String> orderNos);

    OrderRefund selectByCorpIdAndOrderForDiscountId(@Param(value = "corpId") String corpId, @Param("orderForDiscountId") Long orderForDiscountId);

    boolean isExistApprovedRefundRecord(@Param(value = "corpId") String corpId, @Param(value = "orderNo") String orderNo);

    /**
     * 是否存在退款记录
     *
     * @param corpId
     * @param orderNo
     * @return
     */
    boolean isExistRefundRecord(@Param(value = "corpId") String corpId, @Param(value = "orderNo") String orderNo);

    /**
     * The Java parameter orderRefundNo is bound under the name refundNo, and userId is passed into
     * the same statement with it.
     */
    void del(@Param(value = "corpId") String corpId, @Param(value = "refundNo") String orderRefundNo, @Param(value = "userId") Long userId);

}
