/*
 * Carries the filters and paging for a list of price-spread payment records and turns them into a
 * PriceSpreadRecordListQuery for the data layer. toQuery copies the matching fields, splits the
 * single student search text into a mobile or a name filter, marks which joins the query needs,
 * and fills offset and limit from the page settings.
 */
package cn.mirevo.trade.sal.refund.dto.req;

import cn.mirevo.trade.common.utils.StrUtils;
import cn.mirevo.trade.dal.refund.dto.PriceSpreadRecordListQuery;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Date;
import java.util.Optional;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;

@Data
public class PriceSpreadPaymentRecordListReqDto {

    private Integer minAmount;

    private Integer maxAmount;

    private String studentQuery;

    private String bizUnitCode;

    private String examTypeCode;

    private String courseQuery;

    private String productTypeCode;

    private Long salesId;

    /**
     * 销售节点id
     */
    private Long salesNodeId;

    private Date refundStartDate;

    private Date refundEndDate;

    private Integer refundReasonId;

    private PageDto pageDto;

    public PriceSpreadRecordListQuery toQuery(String corpId){
        PriceSpreadRecordListQuery query = new PriceSpreadRecordListQuery();
        query.setCorpId(corpId);
        // Copies same-named properties onto the query; this class has no corpId property, so the
        // value set just above stays.
        BeanUtils.copyProperties(this, query);
        if (StringUtils.isNotBlank(studentQuery)) {
            // Text that StrUtils.isInteger accepts is searched as a mobile number, anything else
            // as a student name; blank text sets neither.
            if (StrUtils.isInteger(studentQuery)) {
                query.setMobile(studentQuery);
            } else {
                query.setStudentName(studentQuery);
            }
        }
        // The product join is needed only when a product-side filter is given, and the course join
        // only when there is course text.
        query.setJoinProduct(StringUtils.isNotBlank(bizUnitCode) || StringUtils.isNotBlank(examTypeCode)
                || StringUtils.isNotBlank(productTypeCode));
        query.setJoinCourse(StringUtils.isNotBlank(courseQuery));
        // A null pageDto is replaced with a default PageDto and stored back, so calling toQuery
        // changes this request.
        pageDto = Optional.ofNullable(pageDto).orElse(new PageDto());
        query.setOffset(pageDto.getOffset());
        query.setLimit(pageDto.getPageSize());
        return query;
    }
}
