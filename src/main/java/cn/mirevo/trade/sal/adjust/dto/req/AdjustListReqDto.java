/*
 * Paged adjustment-list query: every filter field is optional, and validateParams only checks that
 * paging is present. All filters may stay null. The method throws IllegalArgumentException with
 * the message of the first failing check.
 */
package cn.mirevo.trade.sal.adjust.dto.req;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Date;

import lombok.Data;

/**
 * Nothing here checks that createTimeBegin is before createTimeEnd.
 */
@Data
public class AdjustListReqDto {
    /**
     * 调账单号
     */
    private String adjustNo;

    /**
     * 学员查询条件
     */
    private String studentQuery;

    /**
     * 订单或退款单号
     */
    private String orderRefundNo;

    /**
     * 订单号
     */
    private String orderNo;

    /**
     * 创建时间开始
     */
    private Date createTimeBegin;
    /**
     * 创建时间结束
     */
    private Date createTimeEnd;

    /**
     * 打款状态
     */
    private Integer payStatus;

    /**
     * 入账状态
     */
    private Integer paymentStatus;

    /**
     * 审核状态
     */
    private Integer approveStatus;

    /**
     * 分页对象
     */
    private PageDto pageDto;

    public void validateParams() {
        // Checked first so the later getPageSize and getPageNum calls cannot throw
        // NullPointerException. Only presence is tested, so a page size or page number of zero or
        // below passes.
        Preconditions.checkArgument(pageDto != null, "分页对象不能为空");
        Preconditions.checkArgument(pageDto.getPageSize() != null, "分页大小不能为空");
        Preconditions.checkArgument(pageDto.getPageNum() != null, "分页页码不能为空");
    }
}
