/*
 * Gathers receiving-report filters and paging, then builds a ReceivingReportQuery for one corp.
 * toQuery copies same-named properties, sets the corp ID, and turns page number and size into
 * offset and limit.
 */
package cn.mirevo.trade.sal.finance.dto.req;

import cn.mirevo.trade.dal.order.dto.ReceivingReportQuery;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Date;
import java.util.Objects;

import lombok.Data;

import org.springframework.beans.BeanUtils;

@Data
public class ReceivingReportReqDto {

    private String discountOrderNo;

    private String orderNo;

    private String studentName;

    private String protocolCode;

    /**
     * 支付开始时间
     */
    private Date startTime;

    /**
     * 支付结束时间
     */
    private Date endTime;

    private PageDto pageDto;

    public ReceivingReportQuery toQuery(String corpId) {
        ReceivingReportQuery receivingReportQuery = new ReceivingReportQuery();
        // Spring copies each readable property here to a writable query property with the same
        // name and a compatible type.
        BeanUtils.copyProperties(this, receivingReportQuery);
        receivingReportQuery.setCorpId(corpId);
        // With no pageDto, offset and limit are left unset by this method.
        if (Objects.nonNull(pageDto)) {
            // Page numbers start at 1: pageNum 3 with pageSize 20 gives offset 40 and limit 20.
            receivingReportQuery.setOffset((pageDto.getPageNum() - 1) * pageDto.getPageSize());
            receivingReportQuery.setLimit(pageDto.getPageSize());
        }
        return receivingReportQuery;
    }
}
