/*
 * Gathers refund-report filters, including transfer-refund flags and the target order number, plus
 * paging. toQuery builds a RefundReportQuery for one corp by copying same-named properties,
 * setting the corp ID, and deriving offset and limit from the page.
 */
package cn.mirevo.trade.sal.finance.dto.req;

import cn.mirevo.trade.dal.refund.dto.RefundReportQuery;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Date;
import java.util.Objects;

import lombok.Data;

import org.springframework.beans.BeanUtils;

@Data
public class RefundReportReqDto {

    private String discountOrderNo;

    /**
     * 套餐订单号
     */
    private String orderNo;

    /**
     * 学生姓名
     */
    private String studentName;

    /**
     * 是否转账订单
     */
    private Integer isTransferRefund;

    /**
     * 转账的套餐订单号
     */
    private String newOrderNo;

    private String protocolCode;

    private Date startTime;

    private Date endTime;

    private PageDto pageDto;

    public RefundReportQuery toQuery(String corpId) {
        RefundReportQuery refundReportQuery = new RefundReportQuery();
        // Only properties with matching names and compatible types on the query receive values.
        BeanUtils.copyProperties(this, refundReportQuery);
        refundReportQuery.setCorpId(corpId);
        // A null pageDto leaves offset and limit unset by this method.
        if (Objects.nonNull(pageDto)) {
            // Page 1 with pageSize 10 gives offset 0; page 2 gives offset 10.
            refundReportQuery.setOffset((pageDto.getPageNum() - 1) * pageDto.getPageSize());
            refundReportQuery.setLimit(pageDto.getPageSize());
        }
        return refundReportQuery;
    }
}
