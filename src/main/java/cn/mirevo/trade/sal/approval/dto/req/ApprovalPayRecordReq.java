/*
 * Query for payout flow records: an appId, business type, approval number, trade date range and
 * paging. It has no validation method, so every field may arrive null.
 */
package cn.mirevo.trade.sal.approval.dto.req;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.util.Date;

/**
 * 报销打款流水查询
 */
@Data
public class ApprovalPayRecordReq {

    private String appId;

    private Integer businessType;

    /**
     * 审批单号（支付系统转账单号）
     */
    private String spNo;

    private Date tradeStartDate;

    private Date tradeEndDate;

    private PageDto pageDto;
}
