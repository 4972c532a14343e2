/*
 * Turns a refund-record list request into an OrderRefundRecordListQuery for one corp. toQuery
 * copies the same-named properties, sends the single student search box to either the mobile or
 * the student-name filter, and turns join flags on only when the matching filters are filled. It
 * then sets offset and limit from the paging DTO.
 */
package cn.mirevo.trade.sal.refund.dto.req;

import cn.mirevo.trade.common.utils.StrUtils;
import cn.mirevo.trade.dal.refund.dto.OrderRefundRecordListQuery;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Date;
import java.util.Optional;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;

@Data
public class OrderRefundRecordListReqDto {

    /**
     * 申请日期开始时间
     */
    private Date createStartDate;

    /**
     * 申请日期结束时间
     */
    private Date createEndDate;

    /**
     * 原支付渠道，关联收款记录中的支付渠道id
     */
    private Long payChannelId;

    /**
     * 退款进度
     * @see cn.mirevo.trade.common.enums.RefundStatusEnum
     */
    private Integer status;

    /**
     * 创建人 人员id
     */
    private Long salesId;

    /**
     * 学生查询   姓名 或者手机号
     */
    private String studentQuery;

    /**
     * 销售组id  字典的id
     */
    private Long salesNodeId;

    /**
     * 学期，业务单元code
     */
    private String bizUnitCode;

    /**
     * 考试类型code
     */
    private String examTypeCode;

    /**
     * 课程类型code
     */
    private String productTypeCode;

    /**
     * 课程模糊查询 课程卡片名称，课程卡片code
     */
    private String courseQuery;

    /**
     * 最小金额
     */
    private Integer minAmount;

    /**
     * 最大金额
     */
    private Integer maxAmount;

    /**
     * 课程查询，不为空时关联课程
     */
    private String queryCourse;

    /**
     * 分页参数
     */
    private PageDto pageDto;

    /**
     * 收款状态
     */
    private Integer payStatus;

    /**
     * 退款创建人名称
     */
    private String creatorName;

    /**
     * 学生姓名
     */
    private String studentName;

    /**
     * 是否分页
     */
    private boolean isPage = true;

    /**
     * Sets corpId before copyProperties. This class has no corpId property, so the copy leaves
     * that value alone.
     */
    public OrderRefundRecordListQuery toQuery(String corpId) {
        OrderRefundRecordListQuery query = new OrderRefundRecordListQuery();
        query.setCorpId(corpId);
        BeanUtils.copyProperties(this, query);
        //如果学生查询不为空，判断是手机号查询还是姓名查询
        if (StringUtils.isNotBlank(this.studentQuery)) {
            // When StrUtils.isInteger accepts the text, it is treated as a phone number. Otherwise
            // it is matched as a student name.
            if (StrUtils.isInteger(this.studentQuery)) {
                query.setMobile(this.studentQuery);
            } else {
                query.setStudentName(this.studentQuery);
            }
        }
        // The product join is needed only when at least one of the unit, exam-type or product-type
        // codes is non-blank. With all three blank, the join is skipped.
        query.setJoinProduct(StringUtils.isNotBlank(bizUnitCode) || StringUtils.isNotBlank(examTypeCode) || StringUtils.isNotBlank(productTypeCode));
        query.setJoinCourse(StringUtils.isNotBlank(queryCourse));
        // With isPage false, offset and limit stay unset on the query.
        if (isPage) {
            // A missing pageDto is replaced by a new default PageDto and stored back on this
            // request, so calling toQuery changes the request.
            pageDto = Optional.ofNullable(pageDto).orElse(new PageDto());
            query.setOffset(pageDto.getOffset());
            query.setLimit(pageDto.getPageSize());
        }
        return query;
    }
}
