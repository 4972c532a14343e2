/*
 * Carries the filters for a pay-record list request and turns them into a PayRecordQuery through
 * toQuery, which adds the caller's corpId and userId, copies matching properties, splits the
 * student search, decides the product and course joins and fills paging.
 */
package cn.mirevo.trade.sal.order.req;

import cn.mirevo.trade.common.utils.StrUtils;
import cn.mirevo.trade.dal.order.dto.PayRecordQuery;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Date;
import java.util.Optional;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;

@Data
public class PayRecordListReqDto {

    /**
     * 创建开始时间
     */
    private Date createStartDate;

    /**
     * 创建结束时间
     */
    private Date createEndDate;

    /**
     * 支付渠道
     */
    private Long payChannelId;

    /**
     * 支付状态
     */
    private Integer status;

    /** 销售人员 */
    private Long salesId;

    /** 学员检索 */
    private String studentQuery;

    /** 销售节点 */
    private Long salesNodeId;

    /** 事业部code */
    private String bizUnitCode;

    /** 考试类型code */
    private String examTypeCode;

    /** 产品类型code */
    private String productTypeCode;

    /** 课程检索 */
    private String courseQuery;

    /** 最小金额 */
    private Integer minAmount;

    /** 最大金额 */
    private Integer maxAmount;

    /** 非空时关联课程查询 */
    private String queryCourse;

    private PageDto pageDto;

    private Integer payStatus;

    private boolean isPage = true;


    public PayRecordQuery toQuery(String corpId, Long userId) {
        PayRecordQuery query = new PayRecordQuery();
        query.setCorpId(corpId);
        query.setUserId(userId);
        // This object declares no corpId or userId properties, so the copy keeps the values set
        // just above.
        BeanUtils.copyProperties(this, query);
        // Text that StrUtils.isInteger accepts is searched as a mobile number, and any other
        // non-blank text as a student name; blank text sets neither.
        if (StringUtils.isNotBlank(studentQuery)) {
            if (StrUtils.isInteger(studentQuery)) {
                query.setMobile(studentQuery);
            } else {
                query.setStudentName(studentQuery);
            }
        }
        // The product join is needed when any one of the three codes is non-blank.
        query.setJoinProduct(StringUtils.isNotBlank(bizUnitCode)
            || StringUtils.isNotBlank(examTypeCode)
            || StringUtils.isNotBlank(productTypeCode));
        query.setJoinCourse(StringUtils.isNotBlank(queryCourse));
        // When paging is off, this method leaves offset and limit unset. When it is on, a null
        // pageDto is replaced with a default one and stored back on this object.
        if (isPage) {
            pageDto = Optional.ofNullable(pageDto).orElse(new PageDto());
            query.setOffset(pageDto.getOffset());
            query.setLimit(pageDto.getPageSize());
        }
        return query;
    }
}
