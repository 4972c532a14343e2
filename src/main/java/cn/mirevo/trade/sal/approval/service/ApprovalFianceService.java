/*
 * Declares one lookup that returns approval-linked payment transaction records filtered by the
 * given request.
 */
package cn.mirevo.trade.sal.approval.service;

import cn.mirevo.trade.sal.approval.dto.req.ApprovalPayRecordReq;
import cn.mirevo.trade.sal.approval.dto.resp.ApprovalPayRecordResp;

import java.util.List;

public interface ApprovalFianceService {
    List<ApprovalPayRecordResp> getPayRecordList(ApprovalPayRecordReq req);
}
