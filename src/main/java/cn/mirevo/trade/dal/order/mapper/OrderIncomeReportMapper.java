package cn.mirevo.trade.dal.order.mapper;

import cn.mirevo.trade.dal.order.dto.IncomeReportQuery;
import cn.mirevo.trade.dal.order.dto.OrderReportQuery;
import cn.mirevo.trade.dal.order.entity.OrderIncomeReport;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * Rows are flagged through is_current and remark rather than removed. The remark strings written
 * by updateRemarkByIds must match the ones queried by selectByOrderIdAndRemark.
 * selectCountByParams and selectListByParams share IncomeReportQuery, so keep their filters
 * identical. Scoping differs: corpId for lookups, bizId for updateEntryNodeId, none for the
 * id-based updates. The int count throws if its statement yields null.
 */
public interface OrderIncomeReportMapper extends Mapper<OrderIncomeReport> {

    /**
     * multi-row insert
     */
    void batchInsert(@Param("list") List<OrderIncomeReport> needInsertRecords);

    /**
     * carry-over rows of an order_course
     */
    List<OrderIncomeReport> getCarryRecordsByParams(@Param("corpId") String corpId, @Param("orderCourseId") Long orderCourseId);

    /**
     * rows of an order
     */
    List<OrderIncomeReport> selectByCorpIdAndOrderId(@Param("corpId") String corpId, @Param("orderId") Long orderId);

    /**
     * rows of order with remark (callers pass "正确数据")
     */
    List<OrderIncomeReport> selectByOrderIdAndRemark(@Param("corpId") String corpId, @Param("orderId") Long orderId, @Param("remark") String remark);

    /**
     * report count
     */
    int selectCountByParams(IncomeReportQuery reportQuery);

    /**
     * rows by bizId+orderNo(+isCurrent, remark)
     */
    List<OrderIncomeReport> selectCurrentOrderIncomeReportRecords(OrderReportQuery orderReportQuery);

    /**
     * report page
     */
    List<OrderIncomeReport> selectListByParams(IncomeReportQuery reportQuery);

    /**
     * set entry_branch_school_id/_name of the order's rows (same as existing OrderRefundReportMapper.updateEntryNodeId)
     */
    void updateEntryNodeId(@Param("bizId") Long bizId, @Param("orderNo") String orderNo, @Param("entryNodeId") Long entryNodeId, @Param("entryNodeName") String entryNodeName);

    /**
     * set is_current
     */
    void updateIsCurrentByIds(@Param("isCurrent") Integer isCurrent, @Param("incomeReportIds") Collection<Long> incomeReportIds);

    /**
     * set remark ("错误数据")
     */
    void updateRemarkByIds(@Param("remark") String remark, @Param("incomeReportIds") Collection<Long> incomeReportIds);
}
