/*
 * MyBatis mapper for ApproveReport rows, adding a criteria delete and a list insert to the CRUD
 * inherited from the generic tk.mybatis Mapper.
 */
package cn.mirevo.trade.dal.approve.mapper;

import cn.mirevo.trade.dal.approve.entity.ApproveReport;
import cn.mirevo.trade.dal.approve.entity.ApproveReportCriteria;

import java.util.List;

import tk.mybatis.mapper.common.Mapper;

public interface ApproveReportMapper extends Mapper<ApproveReport> {
    int deleteByFilter(ApproveReportCriteria example);

    void batchInsert(List<ApproveReport> reportList);
}
