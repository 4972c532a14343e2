/*
 * Request to pull approval records for a time window. corpId is optional, and validateParams
 * requires both times with start not after end.
 */
package cn.mirevo.trade.sal.approval.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import java.util.Date;
import java.util.Objects;

/**
 * 拉取企微审批记录
 */
@Data
public class SyncApprovalInfoReq {

    /**
     * 企业id，为空时取当前登录用户的企业
     */
    private String corpId;

    /**
     * 审批申请时间范围
     */
    private Date startTime;

    private Date endTime;

    /**
     * The null check comes first, so the after() call below it never runs on a null Date. Equal
     * start and end times pass.
     */
    public void validateParams() {
        Preconditions.checkArgument(Objects.nonNull(startTime) && Objects.nonNull(endTime), "开始时间和结束时间不能为空");
        Preconditions.checkArgument(!startTime.after(endTime), "开始时间不能晚于结束时间");
    }
}
