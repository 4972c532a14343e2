/*
 * Holds the filters and paging for a refund-application list query and turns them into an
 * OrderRefundQuery scoped to a corp. Call validateParams before convert2OrderRefundQuery, because
 * the conversion reads and unboxes the page number and size without its own checks.
 */
package cn.mirevo.trade.sal.refund.dto.req;

import cn.mirevo.trade.dal.refund.dto.OrderRefundQuery;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Date;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 退款申请单查询入参。
 */
@Data
public class OrderRefundListReqDto {

    /**
     * 审批状态
     */
    private Integer approveStatus;

    /**
     * 款项状态
     */
    private Integer paymentStatus;

    /**
     * 退款类型
     */
    private Integer refundType;

    /**
     * 退款单号
     */
    private String refundNo;

    /**
     * 订单号。
     */
    private String orderNo;
    /**
     * 协议编码
     */
    private String protocolCode;

    /**
     * 学生姓名。
     */
    private String studentName;

    /**
     * 手机号码。
     */
    private String mobile;

    /**
     * 分页对象
     */
    private PageDto pageDto;

    /**
     * 申请开始时间
     */
    private Date createStartDate;

    /**
     * 申请结束时间
     */
    private Date createEndDate;

    /**
     * 查询业务线编码
     */
    private String bizUnitCode;

    /**
     * 查询课程产品包中的课程编码
     */
    private String queryCourse;

    /**
     * 查询考试类型
     */
    private String examTypeCode;

    /**
     * 校验参数合法性
     */
    public void validateParams() {
        // The pageDto check runs first so the two following checks can dereference pageDto.
        Preconditions.checkArgument(pageDto != null, "分页对象不能为空");
        Preconditions.checkArgument(pageDto.getPageNum() != null, "分页页码不能为空");
        Preconditions.checkArgument(pageDto.getPageSize() != null, "分页大小不能为空");
    }

    /**
     * Precondition: pageDto and both of its paging fields are non-null, otherwise the offset
     * arithmetic throws NullPointerException. The caller supplies corpId, not the request.
     */
    public OrderRefundQuery convert2OrderRefundQuery(String corpId){
        OrderRefundQuery orderRefundQuery = new OrderRefundQuery();
        orderRefundQuery.setCorpId(corpId);
        orderRefundQuery.setRefundNo(this.refundNo);
        orderRefundQuery.setApproveStatus(this.approveStatus);
        orderRefundQuery.setPaymentStatus(this.paymentStatus);
        orderRefundQuery.setRefundType(this.refundType);
        orderRefundQuery.setProtocolCode(this.protocolCode);
        orderRefundQuery.setOrderNo(this.orderNo);
        // The 1-based page number becomes a row offset: pageNum 3 with pageSize 20 gives (3 - 1) *
        // 20 = 40, so rows 41 to 60 are returned, and page 1 gives offset 0.
        orderRefundQuery.setOffset((this.pageDto.getPageNum() - 1) * this.pageDto.getPageSize());
        orderRefundQuery.setLimit(this.pageDto.getPageSize());
        // Dates are copied only when present, so an absent bound leaves the query's field unset.
        if (Objects.nonNull(this.createStartDate)) {
            orderRefundQuery.setCreateStartDate(this.createStartDate);
        }

        if (Objects.nonNull(this.createEndDate)) {
            orderRefundQuery.setCreateEndDate(this.createEndDate);
        }

        // Blank values, whether empty or whitespace, count as no filter, while refundNo, orderNo
        // and protocolCode are copied as they are.
        if (StringUtils.isNotBlank(this.bizUnitCode)) {
            orderRefundQuery.setBizUnitCode(this.bizUnitCode);
        }

        if (StringUtils.isNotBlank(this.queryCourse)) {
            orderRefundQuery.setQueryCourse(this.queryCourse);
        }

        if (StringUtils.isNotBlank(this.examTypeCode)) {
            orderRefundQuery.setExamTypeCode(this.examTypeCode);
        }

        return orderRefundQuery;
    }

}
