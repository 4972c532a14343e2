/*
 * Reads and writes OrderRefundReport rows. A RefundReportQuery drives a count and a list.
 * updateEntryNodeId sets the entry node id and name for a business id and order number, and
 * selectByOrderRefundNo fetches rows by refund number and remark.
 */
package cn.mirevo.trade.dal.refund.mapper;

import cn.mirevo.trade.dal.refund.dto.RefundReportQuery;
import cn.mirevo.trade.dal.refund.entity.OrderRefundReport;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface OrderRefundReportMapper extends Mapper<OrderRefundReport> {

    Integer selectCountByParams(RefundReportQuery refundReportQuery);

    List<OrderRefundReport> selectListByParams(RefundReportQuery refundReportQuery);

    void updateEntryNodeId(@Param(value = "bizId") Long bizId, @Param(value = "orderNo") String orderNo, @Param(value = "entryNodeId") Long entryNodeId, @Param(value = "entryNodeName") String entryNodeName);

    /**
     * The Java parameter orderNo is bound under the name orderRefundNo.
     */
    List<OrderRefundReport> selectByOrderRefundNo(@Param(value = "orderRefundNo") String orderNo, @Param(value = "remark") String remark);
}
