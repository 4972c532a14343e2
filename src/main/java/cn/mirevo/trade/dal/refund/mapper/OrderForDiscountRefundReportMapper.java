/*
 * Reads and writes OrderForDiscountRefundReport rows. A shared RefundReportQuery drives both a
 * count and a row list. Writes go through batchInsert and through a remark update by id, and
 * single rows are found by corp id, discount order number and remark.
 */
package cn.mirevo.trade.dal.refund.mapper;

import cn.mirevo.trade.dal.refund.dto.RefundReportQuery;
import cn.mirevo.trade.dal.refund.entity.OrderForDiscountRefundReport;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface OrderForDiscountRefundReportMapper extends Mapper<OrderForDiscountRefundReport> {
    Integer selectCountByParams(RefundReportQuery refundReportQuery);

    List<OrderForDiscountRefundReport> selectListByParams(RefundReportQuery refundReportQuery);

    /**
     * The list is bound as discountRefundReports, so the mapped statement must iterate it under
     * that name.
     */
    void batchInsert(@Param(value = "discountRefundReports") List<OrderForDiscountRefundReport> discountRefundReports);

    OrderForDiscountRefundReport selectByDiscountOrderNo(@Param(value = "corpId") String corpId, @Param(value = "discountOrderNo") String discountOrderNo, @Param(value = "remark") String remark);

    void updateRemarkById(@Param(value = "remark") String remark, @Param(value = "id") Long id);
}
