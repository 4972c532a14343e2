package cn.mirevo.trade.dal.order.mapper;

import cn.mirevo.trade.dal.order.dto.OrderReportQuery;
import cn.mirevo.trade.dal.order.dto.ReceivingReportQuery;
import cn.mirevo.trade.dal.order.entity.OrderPayReport;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * updatePayChannel and updatePayTime find rows by orderNo plus amount instead of by id. The amount
 * must equal the stored value in the same unit, and rows of one order that share an amount cannot
 * be told apart. selectCountByParams and selectListByParams share ReceivingReportQuery, so keep
 * their filters identical. The int count throws if its statement yields null. Rows are retired
 * through is_current and remark rather than deleted. The remark text written must match the text
 * later queried.
 */
public interface OrderPayReportMapper extends Mapper<OrderPayReport> {

    /**
     * rows of an order
     */
    List<OrderPayReport> selectByCorpIdAndOrderNo(@Param("corpId") String corpId, @Param("orderNo") String orderNo);

    /**
     * rows of order with remark ("正确数据")
     */
    List<OrderPayReport> selectByOrderNoAndRemark(@Param("corpId") String corpId, @Param("orderNo") String orderNo, @Param("remark") String remark);

    /**
     * report count
     */
    int selectCountByParams(ReceivingReportQuery reportQuery);

    /**
     * rows by bizId+orderNo(+isCurrent, remark)
     */
    List<OrderPayReport> selectCurrentOrderPayReportRecords(OrderReportQuery orderReportQuery);

    /**
     * report page
     */
    List<OrderPayReport> selectListByParams(ReceivingReportQuery reportQuery);

    /**
     * set entry_branch_school_id/_name of the order's rows
     */
    void updateEntryNodeId(@Param("bizId") Long bizId, @Param("orderNo") String orderNo, @Param("entryNodeId") Long entryNodeId, @Param("entryNodeName") String entryNodeName);

    /**
     * set is_current
     */
    void updateIsCurrentByIds(@Param("isCurrent") Integer isCurrent, @Param("payReportIds") Collection<Long> payReportIds);

    /**
     * set pay_channel_name of the order's row with paid_amount = amount
     */
    void updatePayChannel(@Param("bizId") Long bizId, @Param("orderNo") String orderNo, @Param("payChannelName") String payChannelName, @Param("amount") Long amount);

    /**
     * set pay_time of the order's row with paid_amount = amount
     */
    void updatePayTime(@Param("bizId") Long bizId, @Param("orderNo") String orderNo, @Param("payTime") Date payTime, @Param("amount") Long amount);

    /**
     * set remark ("错误数据")
     */
    void updateRemarkByIds(@Param("remark") String remark, @Param("orderPayReportIds") Collection<Long> orderPayReportIds);
}
