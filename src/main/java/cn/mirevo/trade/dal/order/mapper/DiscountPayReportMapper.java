package cn.mirevo.trade.dal.order.mapper;

import cn.mirevo.trade.dal.order.dto.ReceivingReportQuery;
import cn.mirevo.trade.dal.order.entity.DiscountPayReport;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * Count and page take the same query object. The total only matches the pages when both calls get
 * identical filter values.
 */
public interface DiscountPayReportMapper extends Mapper<DiscountPayReport> {

    /**
     * count discount_pay_report rows matching the report filter (corpId, bizUnitCodes, discountOrderNo, studentName, startTime/endTime …)
     */
    int selectCountByParams(ReceivingReportQuery receivingReportQuery);

    /**
     * page (offset/limit) of discount_pay_report rows for that filter
     */
    List<DiscountPayReport> selectListByParams(ReceivingReportQuery receivingReportQuery);
}
