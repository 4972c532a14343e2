/*
 * Declares the MyBatis data-access contract for OrderForDiscountRefund records, on top of the
 * generic insert, select, update and delete calls inherited from the tk.mybatis Mapper base. Each
 * method here binds to a mapped SQL statement of the same name. Named arguments reach that
 * statement under their @Param names, and the query-object methods pass the object's properties
 * instead.
 */
package cn.mirevo.trade.dal.refund.mapper;

import cn.mirevo.trade.dal.annotations.MapF2F;
import cn.mirevo.trade.dal.refund.dto.DiscountRefundQuery;
import cn.mirevo.trade.dal.refund.entity.OrderForDiscountRefund;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface OrderForDiscountRefundMapper extends Mapper<OrderForDiscountRefund> {

    @MapF2F
    Map<Long, Integer> selectRefundWayByOrderForDiscountId(@Param(value = "orderForDiscountIds") Collection<Long> orderForDiscountIds);

    List<OrderForDiscountRefund> selectByOrderForDiscountIdAndApproveStatus(@Param(value = "orderForDiscountId") Long orderForDiscountId, @Param(value = "approveStatusList") Collection<Integer> approveStatusList);

    void updateApproveStatus(@Param(value = "corpId") String corpId, @Param(value = "spNo") String spNo, @Param(value = "spStatus") Integer spStatus);

    OrderForDiscountRefund selectByCorpIdAndSpNo(@Param(value = "corpId") String corpId, @Param(value = "spNo") String spNo);

    /**
     * selectListByQuery and getCountByQuery take the same DiscountRefundQuery, so one filter
     * object can drive both a row list and its count.
     */
    List<OrderForDiscountRefund> selectListByQuery(DiscountRefundQuery discountRefundQuery);

    Integer getCountByQuery(DiscountRefundQuery discountRefundQuery);

    OrderForDiscountRefund selectByCorpIdAndRefundNo(@Param(value = "corpId") String corpId, @Param(value = "refundNo") String refundNo);

    void updatePaymentStatus(@Param(value = "paymentStatus") Integer paymentStatus, @Param(value = "refuseReason") String refuseReason, @Param(value = "userId") Long userId, @Param(value = "id") Long id);

    OrderForDiscountRefund selectByRefundNo(@Param(value = "refundNo") String refundNo);

    List<OrderForDiscountRefund> queryListByCorpIdAndRefundNos(@Param(value = "refundNos") Collection<String> refundNos);

    List<OrderForDiscountRefund> selectByOrderForDiscountIdAndPaymentStatus(@Param(value = "orderForDiscountId") Long orderForDiscountId, @Param(value = "paymentStatusList") Collection<Integer> paymentStatusList);
}
