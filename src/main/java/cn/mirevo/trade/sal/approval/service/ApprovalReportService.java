/*
 * Declares approval reporting operations: a per-row report list and a summary, both filtered by an
 * ApprovalQueryParam, plus a sync for a set of corp ids.
 */
package cn.mirevo.trade.sal.approval.service;

import cn.mirevo.trade.dal.approve.dto.ApprovalQueryParam;
import cn.mirevo.trade.sal.approval.dto.resp.ApprovalReportResp;
import cn.mirevo.trade.sal.approval.dto.resp.ApprovalSummaryResp;

import java.util.List;
import java.util.Set;

public interface ApprovalReportService {

    List<ApprovalReportResp> calcReportList(ApprovalQueryParam queryParam);

    ApprovalSummaryResp summary(ApprovalQueryParam queryParam);

    void syncCorpsApprovaReport(Set<String> corps);
}
