/*
 * Reads and writes RefundPaymentDetail rows. batchInsert writes a list bound as paymentDetails,
 * and selectByParams reads by corp id, business type and business data id. One
 * OrderRefundRecordListQuery drives a result list, a count and an amount total.
 */
package cn.mirevo.trade.dal.refund.mapper;

import cn.mirevo.trade.dal.refund.dto.OrderRefundRecordListQuery;
import cn.mirevo.trade.dal.refund.dto.OrderRefundRecordListQueryResult;
import cn.mirevo.trade.dal.refund.entity.RefundPaymentDetail;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface RefundPaymentDetailMapper extends Mapper<RefundPaymentDetail> {
    void batchInsert(@Param("paymentDetails") List<RefundPaymentDetail> paymentDetails);

    List<RefundPaymentDetail> selectByParams(@Param("corpId") String corpId, @Param("businessType") Integer businessType,
                                             @Param("businessDataId") Long businessDataId);

    List<OrderRefundRecordListQueryResult> refundRecordList(OrderRefundRecordListQuery orderRefundRecordListQuery);

    Integer selectCountByQuery(OrderRefundRecordListQuery orderRefundRecordListQuery);

    /**
     * The return type is a boxed Long, and MyBatis returns null if the statement yields no value,
     * so check for null before unboxing.
     */
    Long queryRefundRecordAmount(OrderRefundRecordListQuery condition);
}
