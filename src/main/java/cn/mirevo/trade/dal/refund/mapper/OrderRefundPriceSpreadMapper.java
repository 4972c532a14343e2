/*
 * Reads and writes OrderRefundPriceSpread records, keyed mostly by a business id plus an order
 * number. Records can also be found by refund number or by corp id and approval number, a
 * PriceSpreadQuery drives a list and its count, and the payment status can be updated by id. A
 * separate PriceSpreadRecordListQuery feeds three statements: a success count, the matching
 * PriceSpreadPaymentQueryResult rows and a total amount.
 */
package cn.mirevo.trade.dal.refund.mapper;

import cn.mirevo.trade.dal.refund.dto.PriceSpreadPaymentQueryResult;
import cn.mirevo.trade.dal.refund.dto.PriceSpreadQuery;
import cn.mirevo.trade.dal.refund.dto.PriceSpreadRecordListQuery;
import cn.mirevo.trade.dal.refund.entity.OrderRefundPriceSpread;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface OrderRefundPriceSpreadMapper extends Mapper<OrderRefundPriceSpread> {
    List<OrderRefundPriceSpread> selectByBizIdAndOrderNo(@Param(value = "bizId") Long bizId, @Param(value = "orderNo") String orderNo);

    Long latelyCompletedRecordId(@Param(value = "bizId") Long bizId, @Param(value = "orderNo") String orderNo);

    OrderRefundPriceSpread queryLatestRecordByBizIdAndOrderNo(@Param(value = "bizId") Long bizId, @Param(value = "orderNo") String orderNo);

    /**
     * The return type is a boxed Long, so any caller doing arithmetic on it must handle null,
     * which MyBatis returns when the statement yields no value.
     */
    Long getRefundSuccessAmountByParams(@Param(value = "bizId") Long bizId, @Param(value = "orderNo") String orderNo, @Param(value = "refundWay") Integer refundWay);

    List<OrderRefundPriceSpread> queryListByQueryParams(PriceSpreadQuery orderRefundQuery);

    Integer selectCountByQueryParams(PriceSpreadQuery orderRefundQuery);

    OrderRefundPriceSpread selectByBizIdAndRefundNo(@Param(value = "bizId") Long bizId, @Param(value = "refundNo") String refundNo);

    OrderRefundPriceSpread selectByCorpIdAndApproveNo(@Param(value = "corpId") String corpId, @Param(value = "approveNo") String approveNo);

    void updatePaymentStatusById(@Param(value = "paymentStatus") Integer paymentStatus, @Param(value = "refuseReason") String refuseReason, @Param(value = "userId") Long userId, @Param(value = "id") Long id);

    OrderRefundPriceSpread selectByRefundNo(@Param(value = "refundNo") String refundNo);

    Integer selectPaymentSuccessCount(PriceSpreadRecordListQuery priceSpreadRecordListQuery);

    List<PriceSpreadPaymentQueryResult> selectPaymentSuccessRecords(PriceSpreadRecordListQuery priceSpreadRecordListQuery);

    /**
     * This has the same boxed-Long return as getRefundSuccessAmountByParams, so check for null
     * before unboxing.
     */
    Long refundSuccessTotalAmount(PriceSpreadRecordListQuery priceSpreadRecordListQuery);

    List<OrderRefundPriceSpread> selectByRefundNos(@Param(value = "refundNos") Collection<String> refundNos);

    /**
     * 查询业务包下支付记录在审批中和未被失败的数量
     * @param bizPackageId
     * @param orderNo
     * @return
     */
    int getApprovingOrNotRefusePaymentRecordCount(@Param("bizId") Long bizPackageId, @Param("orderNo") String orderNo);
}
