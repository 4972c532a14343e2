/*
 * Declares the approval service contract. It covers syncing approval records for one request or
 * for a set of corps, and reading detail, list and summary views. It also covers updating payment
 * status and account names, consuming pay events from Kafka with a manual acknowledgment handle,
 * and converting form contents into apply data.
 */
package cn.mirevo.trade.sal.approval.service;

import cn.mirevo.pay.business.event.PayEvent;
import cn.mirevo.trade.dal.approve.dto.ApprovalQueryParam;
import cn.mirevo.trade.sal.approval.dto.req.ApprovalAccountNameReq;
import cn.mirevo.trade.sal.approval.dto.req.ApprovalAddReq;
import cn.mirevo.trade.sal.approval.dto.req.ApprovalDetailReq;
import cn.mirevo.trade.sal.approval.dto.req.ApprovalDownloadMeidaIdReq;
import cn.mirevo.trade.sal.approval.dto.req.SyncApprovalInfoReq;
import cn.mirevo.trade.sal.approval.dto.resp.ApprovalApplyData;
import cn.mirevo.trade.sal.approval.dto.resp.ApprovalDetailResp;
import cn.mirevo.trade.sal.approval.dto.resp.ApprovalListResp;
import cn.mirevo.trade.sal.approval.dto.resp.ApprovalSummaryResp;
import cn.mirevo.wework.sdk.api.req.Content;
import cn.mirevo.wework.sdk.entity.oa.sp.ApprovalInfo;

import java.util.List;
import java.util.Set;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.springframework.kafka.support.Acknowledgment;

public interface ApprovalService {

    void syncApprovalInfo(SyncApprovalInfoReq req);

    void syncCorpsApprovalInfo(Set<String> corps);

    ApprovalDetailResp detail(ApprovalDetailReq approvalDetailReq);

    List<ApprovalListResp> list(ApprovalQueryParam queryParam);

    ApprovalSummaryResp summary(ApprovalQueryParam queryParam);

    /**
     * Takes the corp, the user and a loadType together with the approval info to apply to the
     * stored record.
     */
    void handleUpdateApproveRecord(String corpId, String userId, Integer loadType, ApprovalInfo approvalInfo);

    void updatePayStatus(String corpId, String spNo, Integer payNotifyTyp, String outTradeNo);

    void updateAccountName(ApprovalAccountNameReq accountNameReq);

    /**
     * Receives the topic, the raw consumer record, its Acknowledgment handle and the decoded
     * PayEvent together, so the implementation controls when the record is acknowledged.
     */
    void handlePayEvent(String topic, ConsumerRecord record, Acknowledgment ack, PayEvent payEvent);

    void fixPendingData();

    void downloadMediaId(ApprovalDownloadMeidaIdReq approvalDownloadMeidaIdReq);

    void add(ApprovalAddReq approvalAddReq);

    /**
     * getUrl is a boxed Boolean, so callers can pass null as well as true or false.
     */
    List<ApprovalApplyData> adaptApproveApplyData(List<Content> contents, Boolean getUrl);
}
