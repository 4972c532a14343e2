/*
 * Collects income-report filters and paging settings and converts them into an IncomeReportQuery
 * scoped to one corp.
 */
package cn.mirevo.trade.sal.finance.dto.req;

import cn.mirevo.trade.dal.order.dto.IncomeReportQuery;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Date;
import java.util.Objects;

import lombok.Data;

import org.springframework.beans.BeanUtils;

@Data
public class IncomeReportReqDto {

    private String orderNo;

    private String studentName;

    private String protocolCode;

    /**
     * 确认收入开始时间
     */
    private Date startTime;

    /**
     * 确认收入结束时间
     */
    private Date endTime;

    private PageDto pageDto;

    public IncomeReportQuery toQuery(String corpId) {
        IncomeReportQuery incomeReportQuery = new IncomeReportQuery();
        // Copies properties with matching names; corpId comes from the argument, not from the
        // request.
        BeanUtils.copyProperties(this, incomeReportQuery);
        incomeReportQuery.setCorpId(corpId);
        if (Objects.nonNull(pageDto)) {
            // Converts a 1-based page number into a row offset: pageNum 3 with pageSize 20 gives
            // offset 40 and limit 20. Without pageDto, offset and limit are left unset.
            incomeReportQuery.setOffset((pageDto.getPageNum() - 1) * pageDto.getPageSize());
            incomeReportQuery.setLimit(pageDto.getPageSize());
        }
        return incomeReportQuery;
    }
}
