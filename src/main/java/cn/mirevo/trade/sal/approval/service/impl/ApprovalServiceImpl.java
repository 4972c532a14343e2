/*
 * Keeps a local copy of WeCom approvals and passes approval results on to the business flows that
 * depend on them. Approvals arrive three ways: add submits a new one and records it at once;
 * syncApprovalInfo and its per-corp loop pull approval numbers for a time window and store the
 * unseen ones through the ApprovePending table and handlePending; handleUpdateApproveRecord
 * applies a status callback, first dispatching it to the owning business service, then inserting
 * or updating the record. Payment progress arrives separately through handlePayEvent and
 * updatePayStatus, which only move the record's payStatus. detail, list and summary read records
 * back by re-parsing the stored spInfo JSON and resolving user names.
 */
package cn.mirevo.trade.sal.approval.service.impl;

import cn.mirevo.pay.business.dto.request.WsTransRecordListReq;
import cn.mirevo.pay.business.dto.request.WsTransRecordListResp;
import cn.mirevo.pay.business.dto.vo.ApproveResult;
import cn.mirevo.pay.business.dto.vo.TransWrongAccountDto;
import cn.mirevo.pay.business.enums.PayEventType;
import cn.mirevo.pay.business.event.PayEvent;
import cn.mirevo.pay.business.service.PayTransService;
import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.FlowTemplateTypeEnum;
import cn.mirevo.trade.common.enums.PaymentStatusEnum;
import cn.mirevo.trade.common.enums.RefundPaymentBusinessTypeEnum;
import cn.mirevo.trade.common.utils.AliyunOssUtils;
import cn.mirevo.trade.dal.approve.dto.ApprovalQueryParam;
import cn.mirevo.trade.dal.approve.entity.ApprovePending;
import cn.mirevo.trade.dal.approve.entity.ApproveRecord;
import cn.mirevo.trade.dal.approve.mapper.ApprovePendingMapper;
import cn.mirevo.trade.dal.approve.mapper.ApproveRecordMapper;
import cn.mirevo.trade.dal.common.entity.FlowTemplateConfig;
import cn.mirevo.trade.dal.common.entity.WeworkFile;
import cn.mirevo.trade.dal.common.mapper.FlowTemplateConfigMapper;
import cn.mirevo.trade.dal.common.mapper.WeworkFileMapper;
import cn.mirevo.trade.sal.adjust.service.AdjustService;
import cn.mirevo.trade.sal.approval.dto.req.ApprovalAccountNameReq;
import cn.mirevo.trade.sal.approval.dto.req.ApprovalAddReq;
import cn.mirevo.trade.sal.approval.dto.req.ApprovalDetailReq;
import cn.mirevo.trade.sal.approval.dto.req.ApprovalDownloadMeidaIdReq;
import cn.mirevo.trade.sal.approval.dto.req.SyncApprovalInfoReq;
import cn.mirevo.trade.sal.approval.dto.resp.ApprovalApplyData;
import cn.mirevo.trade.sal.approval.dto.resp.ApprovalComment;
import cn.mirevo.trade.sal.approval.dto.resp.ApprovalDetailResp;
import cn.mirevo.trade.sal.approval.dto.resp.ApprovalListResp;
import cn.mirevo.trade.sal.approval.dto.resp.ApprovalSpRecord;
import cn.mirevo.trade.sal.approval.dto.resp.ApprovalSpRecordDetail;
import cn.mirevo.trade.sal.approval.dto.resp.ApprovalSummaryResp;
import cn.mirevo.trade.sal.approval.dto.resp.MediaFileDto;
import cn.mirevo.trade.sal.approval.service.ApprovalService;
import cn.mirevo.trade.sal.common.service.ApproveTokenService;
import cn.mirevo.trade.sal.discount.service.DiscountService;
import cn.mirevo.trade.sal.order.service.OrderContractService;
import cn.mirevo.trade.sal.order.service.ScoreService;
import cn.mirevo.trade.sal.product.service.ProductService;
import cn.mirevo.trade.sal.refund.service.DiscountRefundService;
import cn.mirevo.trade.sal.refund.service.OrderRefundService;
import cn.mirevo.trade.sal.refund.service.RefundPriceSpreadService;
import cn.mirevo.trade.sal.teaching.feedback.service.ClassFeedbackService;
import cn.mirevo.trade.sal.teaching.info.service.ClassChargeManFeedbackService;
import cn.mirevo.wework.sdk.api.OaApi;
import cn.mirevo.wework.sdk.api.WwMaterialApi;
import cn.mirevo.wework.sdk.api.req.ApplyData;
import cn.mirevo.wework.sdk.api.req.ApplyEventReq;
import cn.mirevo.wework.sdk.api.req.ApproveFile;
import cn.mirevo.wework.sdk.api.req.Content;
import cn.mirevo.wework.sdk.entity.oa.ApplyEventResp;
import cn.mirevo.wework.sdk.entity.oa.Detail;
import cn.mirevo.wework.sdk.entity.oa.SpInfo;
import cn.mirevo.wework.sdk.entity.oa.Value;
import cn.mirevo.wework.sdk.entity.oa.sp.ApprovalInfo;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.common.utils.ApiResult;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.ScrmBizService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.stereotype.Service;

/**
 * 企微审批：审批记录的同步、列表、详情，审批结果分发到各业务，报销打款状态
 */
@Service
public class ApprovalServiceImpl implements ApprovalService {

    private static final Logger log = LoggerFactory.getLogger(ApprovalServiceImpl.class);

    /**
     * handleUpdateApproveRecord 的加载方式：重新从企微拉取审批详情
     */
    private static final int LOAD_TYPE_DETAIL = 1;

    /**
     * 定时同步拉取最近一天的审批
     */
    private static final int SYNC_DAYS = 1;

    /**
     * 审批表单中收款信息的控件标题
     */
    private static final String TITLE_ACCOUNT_NAME = "收款户名";
    private static final String TITLE_BANK_NO = "收款账号";
    private static final String TITLE_BANK_NAME = "开户行";
    private static final String TITLE_PAY_COMPANY = "发票公司";
    private static final String TITLE_ACCOUNT_TYPE = "账户类型";
    /**
     * Matched against the trimmed title of each form control by getPropertyValue, so a template
     * whose field has a different title leaves that record column empty.
     */
    private static final String TITLE_PAY_AMOUNT = "支付金额";

    @Autowired
    private ApproveRecordMapper approveRecordMapper;
    @Autowired
    private ApprovePendingMapper approvePendingMapper;
    @Autowired
    private WeworkFileMapper weworkFileMapper;
    @Autowired
    private FlowTemplateConfigMapper flowTemplateConfigMapper;
    @Autowired
    private ApproveTokenService approveTokenService;
    @Autowired
    private OaApi oaApi;
    @Autowired
    private WwMaterialApi wwMaterialApi;
    @Autowired
    private ScrmBizService scrmBizService;
    @Autowired
    private ScrmUserService scrmUserService;
    @Autowired
    private UserRoleCommonService userRoleCommonService;
    /**
     * Used only to look up the transfer receipt URL shown by detail.
     */
    @Autowired
    private PayTransService payTransService;

    /**
     * 审批结果分发的业务
     */
    @Autowired
    private ProductService productService;
    @Autowired
    private ScoreService scoreService;
    @Autowired
    private OrderRefundService orderRefundService;
    @Autowired
    private DiscountRefundService discountRefundService;
    @Autowired
    private RefundPriceSpreadService refundPriceSpreadService;
    @Autowired
    private ClassFeedbackService classFeedbackService;
    @Autowired
    private DiscountService discountService;
    @Autowired
    private OrderContractService orderContractService;
    @Autowired
    private ClassChargeManFeedbackService classChargeManFeedbackService;
    @Autowired
    private AdjustService adjustService;

    @Override
    public void syncApprovalInfo(SyncApprovalInfoReq req) {
        log.info("syncApprovalInfo, req:{}", req);
        req.validateParams();
        String corpId = req.getCorpId();
        // An explicit corpId lets the scheduled sync run without a logged-in user; the current
        // user's corp is used only when it is blank.
        if (StringUtils.isBlank(corpId)) {
            corpId = LoginUtils.getCurrentUser().getCorpId();
        }
        BizSimpleDto biz = scrmBizService.getByCorpId(corpId);
        String token = approveTokenService.getAccessToken(corpId);
        // The API takes Unix seconds, so each millisecond time is divided by 1000, e.g.
        // 1700000000123 becomes 1700000000.
        List<String> spNos = oaApi.getApprovalInfo(token, req.getStartTime().getTime() / 1000,
                req.getEndTime().getTime() / 1000);
        if (CollectionUtils.isEmpty(spNos)) {
            log.info("corpId:{}没有需要同步的审批", corpId);
            return;
        }
        // Numbers already stored for this merchant are dropped and distinct() removes repeats
        // within the returned list, so each new number gets one pending row.
        Set<String> existSpNos = Sets.newHashSet(approveRecordMapper.querySpNosByBizIdAndSpNos(biz.getId(), spNos));
        List<String> newSpNos = spNos.stream().filter(spNo -> !existSpNos.contains(spNo)).distinct()
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(newSpNos)) {
            return;
        }
        // 先记为待处理，处理完后删除；未处理成功的由fixPendingData补偿
        List<ApprovePending> pendingList = Lists.newArrayList();
        for (String spNo : newSpNos) {
            ApprovePending pending = new ApprovePending();
            pending.setBizId(biz.getId());
            pending.setSpNo(spNo);
            pendingList.add(pending);
        }
        // Pending rows are written before any detail is fetched, so if the work below stops midway
        // the numbers remain for fixPendingData to retry.
        approvePendingMapper.batchInsert(pendingList);
        handlePending(biz, newSpNos);
    }

    @Override
    public void syncCorpsApprovalInfo(Set<String> corps) {
        log.info("syncCorpsApprovalInfo, corps:{}", corps);
        if (CollectionUtils.isEmpty(corps)) {
            return;
        }
        // Every corp in this run shares one window, from SYNC_DAYS (one day) before now up to now.
        Date endTime = new Date();
        Date startTime = DateUtils.addDays(endTime, -SYNC_DAYS);
        for (String corpId : corps) {
            SyncApprovalInfoReq req = new SyncApprovalInfoReq();
            req.setCorpId(corpId);
            req.setStartTime(startTime);
            req.setEndTime(endTime);
            // Each corp is isolated: its failure is logged and the loop moves on to the next corp.
            try {
                syncApprovalInfo(req);
            } catch (Exception e) {
                log.error("同步corpId:{}的审批记录失败", corpId, e);
            }
        }
    }

    @Override
    public void fixPendingData() {
        // Reads every pending row of every merchant in one query, with no paging.
        List<ApprovePending> pendingList = approvePendingMapper.selectAll();
        log.info("fixPendingData, size:{}", pendingList.size());
        // Grouped by merchant, so each merchant's token and template map are loaded once inside
        // handlePending.
        Map<Long, List<String>> bizId2SpNos = pendingList.stream().collect(Collectors.groupingBy(
                ApprovePending::getBizId, Collectors.mapping(ApprovePending::getSpNo, Collectors.toList())));
        bizId2SpNos.forEach((bizId, spNos) -> {
            BizSimpleDto biz = scrmBizService.getById(bizId);
            // Rows of a merchant that no longer resolves are skipped and stay in the pending
            // table.
            if (Objects.isNull(biz)) {
                log.info("根据bizId:{}未查询到商户", bizId);
                return;
            }
            // The pending table can hold the same number more than once, so repeats are removed
            // before the detail calls.
            handlePending(biz, spNos.stream().distinct().collect(Collectors.toList()));
        });
    }

    /**
     * 拉取待处理审批的详情，保存为审批记录，并删除已处理的待处理记录
     */
    private void handlePending(BizSimpleDto biz, List<String> spNos) {
        String corpId = biz.getCorpId();
        String token = approveTokenService.getAccessToken(corpId);
        // Only templates configured for this corp count; approvals from any other template are
        // cleared from pending without a record.
        Map<String, FlowTemplateConfig> templateId2Config = getTemplateId2Config(corpId);
        // Checked again because a number may have been stored since it was queued; such numbers
        // are only cleared from pending.
        Set<String> existSpNos = Sets.newHashSet(approveRecordMapper.querySpNosByBizIdAndSpNos(biz.getId(), spNos));
        List<ApproveRecord> records = Lists.newArrayList();
        List<String> doneSpNos = Lists.newArrayList();
        for (String spNo : spNos) {
            if (existSpNos.contains(spNo)) {
                doneSpNos.add(spNo);
                continue;
            }
            SpInfo spInfo;
            // A failed or empty detail call leaves the number out of doneSpNos, so its pending row
            // survives for the next fixPendingData run.
            try {
                spInfo = oaApi.getApprovalDetail(token, spNo);
            } catch (Exception e) {
                log.error("拉取审批详情失败, corpId:{}, spNo:{}", corpId, spNo, e);
                continue;
            }
            if (Objects.isNull(spInfo)) {
                log.info("未拉取到审批详情, corpId:{}, spNo:{}", corpId, spNo);
                continue;
            }
            // Marked done before the template check, so approvals of other templates leave pending
            // for good instead of being retried.
            doneSpNos.add(spNo);
            FlowTemplateConfig config = templateId2Config.get(spInfo.getTemplateId());
            if (Objects.isNull(config)) {
                log.info("审批spNo:{}的模板templateId:{}不是交易系统配置的模板", spNo, spInfo.getTemplateId());
                continue;
            }
            // The operator id -1 is used for writes that no user triggered; add passes the
            // logged-in user's id instead.
            records.add(buildApproveRecord(null, biz.getId(), corpId, config, spInfo, NumberUtils.LONG_MINUS_ONE));
        }
        // Records are inserted before pending rows are deleted, so a stop between the two leaves
        // pending rows whose records exist, and the existence check above clears them on the next
        // run.
        if (CollectionUtils.isNotEmpty(records)) {
            approveRecordMapper.batchInsert(records);
        }
        if (CollectionUtils.isNotEmpty(doneSpNos)) {
            approvePendingMapper.deleteByBizAndSpNos(biz.getId(), doneSpNos);
        }
    }

    @Override
    public ApprovalDetailResp detail(ApprovalDetailReq approvalDetailReq) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("approval detail, req:{}, operatorId:{}", approvalDetailReq, userInfo.getId());
        approvalDetailReq.validateParams();
        // getRecord throws PARAM_ERROR when the number does not belong to the user's merchant, so
        // detail only returns the caller's own merchant's approvals.
        ApproveRecord record = getRecord(userInfo.getBizId(), approvalDetailReq.getSpNo());

        ApprovalDetailResp resp = new ApprovalDetailResp();
        // copyProperties fills the fields with matching names; the display fields are filled in
        // below.
        BeanUtils.copyProperties(record, resp);
        if (Objects.nonNull(record.getApplyerId())) {
            resp.setApplyerName(scrmUserService.getNameByIds(Lists.newArrayList(record.getApplyerId()))
                    .get(record.getApplyerId()));
        }
        resp.setSpStatusDesc(getSpStatusDesc(record.getSpStatus()));
        resp.setPayStatusDesc(getPayStatusDesc(record.getPayStatus()));
        resp.setTemplateName(getTemplateName(record.getTemplateType()));
        // The BigDecimal amount is returned as a float; a null amount stays null.
        resp.setTotalAmount(Objects.isNull(record.getPayAmount()) ? null : record.getPayAmount().floatValue());
        // Steps, form data and comments come from the stored spInfo JSON, not from a new API call;
        // a blank value gives an empty SpInfo, so those lists come back empty.
        SpInfo spInfo = parseSpInfo(record);
        resp.setAdaptSpRecord(adaptSpRecord(record.getCorpId(), spInfo.getSpRecord()));
        // getUrl=true makes File controls show the stored URL of each downloaded media file, where
        // list shows the raw ids.
        resp.setAdaptApplyData(adaptApproveApplyData(
                Objects.isNull(spInfo.getApplyData()) ? null : spInfo.getApplyData().getContents(), true));
        resp.setComments(adaptComments(record.getCorpId(), spInfo.getComments()));
        // Asks the payment service on every detail view; null when it holds no transfer for this
        // number.
        resp.setPayWsFileUrl(getPayFileUrl(record.getCorpId(), record.getSpNo()));
        return resp;
    }

    @Override
    public List<ApprovalListResp> list(ApprovalQueryParam queryParam) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("approval list, queryParam:{}, operatorId:{}", JSON.toJSONString(queryParam), userInfo.getId());
        queryParam.validate();
        // Merchant and user are always taken from the login, whatever the request sent.
        queryParam.setBizId(userInfo.getBizId());
        queryParam.setUserId(userInfo.getId());
        // With no type, the ids of the users the caller manages are added to the query; how they
        // filter is decided in the SQL.
        if (queryParam.getType() == null) {
            queryParam.setManageUserIds(userRoleCommonService.getManageUserIds());
        }
        Integer count = approveRecordMapper.queryListCount(queryParam);
        // The total is written into the request's page object so the pager can read it even when
        // the list is empty.
        queryParam.getPageDto().setCount(count);
        if (count == null || count == 0) {
            return Lists.newArrayList();
        }
        List<ApproveRecord> records = approveRecordMapper.queryList(queryParam);
        // Names for every applicant on the page are resolved in one call rather than once per
        // record.
        Set<Long> applyerIds = records.stream().map(ApproveRecord::getApplyerId).filter(Objects::nonNull)
                .collect(Collectors.toSet());
        Map<Long, String> userId2Name = scrmUserService.getNameByIds(applyerIds);

        List<ApprovalListResp> resps = Lists.newArrayList();
        for (ApproveRecord record : records) {
            ApprovalListResp resp = new ApprovalListResp();
            BeanUtils.copyProperties(record, resp);
            resp.setApplyerName(userId2Name.get(record.getApplyerId()));
            resp.setSpStatusDesc(getSpStatusDesc(record.getSpStatus()));
            resp.setPayStatusDesc(getPayStatusDesc(record.getPayStatus()));
            resp.setTemplateName(getTemplateName(record.getTemplateType()));
            resp.setTotalAmount(Objects.isNull(record.getPayAmount()) ? null : record.getPayAmount().floatValue());
            // Derived from the record's pay-apply flag and template type, not from its payStatus.
            resp.setIsNeedPay(isNeedPay(record.getIsPayApply(), record.getTemplateType()) ? 1 : 0);
            SpInfo spInfo = parseSpInfo(record);
            resp.setAdaptSpRecord(adaptSpRecord(record.getCorpId(), spInfo.getSpRecord()));
            // getUrl=false, so File controls show raw media ids and no file lookup runs per row.
            resp.setAdaptApplyData(adaptApproveApplyData(
                    Objects.isNull(spInfo.getApplyData()) ? null : spInfo.getApplyData().getContents(), false));
            resps.add(resp);
        }
        return resps;
    }

    @Override
    public ApprovalSummaryResp summary(ApprovalQueryParam queryParam) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("approval summary, queryParam:{}, operatorId:{}", JSON.toJSONString(queryParam), userInfo.getId());
        queryParam.setBizId(userInfo.getBizId());
        queryParam.setUserId(userInfo.getId());
        // Same scoping as list, so the sums cover the same records the list shows.
        if (queryParam.getType() == null) {
            queryParam.setManageUserIds(userRoleCommonService.getManageUserIds());
        }
        // Both sums are scaled to two decimals with null read as zero, e.g. 1500.5 and null give
        // 1500.50 and 0.00, leaving 1500.50 remaining.
        BigDecimal totalAmount = toAmount(approveRecordMapper.queryTotalPayAmount(queryParam));
        BigDecimal paidAmount = toAmount(approveRecordMapper.queryPaidPayAmount(queryParam));
        ApprovalSummaryResp resp = new ApprovalSummaryResp();
        resp.setTotalAmount(totalAmount);
        resp.setPaidAmount(paidAmount);
        resp.setRemainAmount(totalAmount.subtract(paidAmount));
        return resp;
    }

    @Override
    public void handleUpdateApproveRecord(String corpId, String userId, Integer loadType, ApprovalInfo approvalInfo) {
        log.info("handleUpdateApproveRecord, corpId:{}, userId:{}, loadType:{}, approvalInfo:{}", corpId, userId,
                loadType, approvalInfo);
        if (Objects.isNull(approvalInfo) || StringUtils.isBlank(approvalInfo.getSpNo())) {
            return;
        }
        String spNo = approvalInfo.getSpNo();
        // Callbacks for templates not configured for this corp stop here: nothing is dispatched
        // and nothing is stored. The dispatch comes before the record write, so an exception from
        // a business service also skips the record update.
        FlowTemplateConfig config = getTemplateId2Config(corpId).get(approvalInfo.getTemplateId());
        if (Objects.isNull(config)) {
            log.info("审批spNo:{}的模板templateId:{}不是交易系统配置的模板", spNo, approvalInfo.getTemplateId());
            return;
        }
        // 审批结果分发到对应业务
        dispatchApproveStatus(config.getTemplateType(), corpId, spNo, approvalInfo.getSpStatus());

        // 审批记录
        BizSimpleDto biz = scrmBizService.getByCorpId(corpId);
        // Looked up by corp and number without a merchant id; a record from a different corp is
        // treated as absent, so a new one is inserted.
        ApproveRecord record = approveRecordMapper.queryByBizIdAndSpNo(null, corpId, spNo);
        if (Objects.nonNull(record) && !Objects.equals(corpId, record.getCorpId())) {
            record = null;
        }
        SpInfo spInfo = Objects.isNull(record) ? null : parseSpInfo(record);
        // The detail API is called when no record is stored or when loadType is 1; if it returns
        // null, the stored copy is used.
        if (Objects.isNull(record) || Objects.equals(LOAD_TYPE_DETAIL, loadType)) {
            SpInfo detail = oaApi.getApprovalDetail(approveTokenService.getAccessToken(corpId), spNo);
            if (Objects.nonNull(detail)) {
                spInfo = detail;
            }
        }
        // With neither a stored nor a fetched detail, the record is built from the callback fields
        // alone.
        if (Objects.isNull(spInfo)) {
            spInfo = new SpInfo();
        }
        // 回调中的审批状态为最新
        spInfo.setSpNo(spNo);
        spInfo.setTemplateId(approvalInfo.getTemplateId());
        spInfo.setSpStatus(approvalInfo.getSpStatus());
        // Each optional callback field replaces the detail only when present, so a callback
        // without spRecord keeps the fetched or stored steps.
        if (Objects.nonNull(approvalInfo.getSpName())) {
            spInfo.setSpName(approvalInfo.getSpName());
        }
        if (Objects.nonNull(approvalInfo.getApplyTime())) {
            spInfo.setApplyTime(approvalInfo.getApplyTime());
        }
        if (Objects.nonNull(approvalInfo.getApplyer())) {
            spInfo.setApplyer(approvalInfo.getApplyer());
        }
        if (Objects.nonNull(approvalInfo.getSpRecord())) {
            spInfo.setSpRecord(approvalInfo.getSpRecord());
        }
        if (Objects.nonNull(approvalInfo.getNotifyer())) {
            spInfo.setNotifyer(approvalInfo.getNotifyer());
        }
        if (Objects.nonNull(approvalInfo.getComments())) {
            spInfo.setComments(approvalInfo.getComments());
        }
        // biz is null when no merchant matches the corp, and the record is then saved with a null
        // bizId.
        Long bizId = Objects.isNull(biz) ? null : biz.getId();
        if (Objects.isNull(record)) {
            approveRecordMapper.insert(buildApproveRecord(null, bizId, corpId, config, spInfo,
                    NumberUtils.LONG_MINUS_ONE));
        } else {
            // On update buildApproveRecord keeps the amount and payee fields already on the
            // record, so a name changed through updateAccountName survives later callbacks.
            approveRecordMapper.updateByPrimaryKey(buildApproveRecord(record, bizId, corpId, config, spInfo,
                    NumberUtils.LONG_MINUS_ONE));
        }
    }

    /**
     * 按审批模板类型把审批结果交给对应业务；支出类申请只记审批记录
     */
    private void dispatchApproveStatus(Integer templateType, String corpId, String spNo, Integer spStatus) {
        // A null or unknown template type dispatches nothing.
        FlowTemplateTypeEnum typeEnum = Objects.isNull(templateType) ? null : FlowTemplateTypeEnum.get(templateType);
        if (Objects.isNull(typeEnum)) {
            return;
        }
        switch (typeEnum) {
            case PRODUCT_ONLINE:
                productService.updateApproveStatus(corpId, spNo, spStatus);
                break;
            case RECORD_SCORE:
                scoreService.updateApproveStatus(corpId, spNo, spStatus);
                break;
            case REFUND:
                // 订单退款、优惠退款、退差价共用退款审批模板，各自按审批单号查找自己的单据
                orderRefundService.updateApproveStatus(corpId, spNo, spStatus);
                discountRefundService.updateApproveStatus(corpId, spNo, spStatus);
                refundPriceSpreadService.updateApproveStatus(corpId, spNo, spStatus);
                break;
            case FEEDBACK:
                classFeedbackService.updateApproveStatus(corpId, spNo, spStatus);
                break;
            case DISCOUNT:
                discountService.updateApproveStatus(corpId, spNo, spStatus);
                break;
            case ABANDON_CONTRACT_APPLY:
                orderContractService.updateApproveStatus(corpId, spNo, spStatus);
                break;
            case CHARGE_MAN_FEEDBACK:
                classChargeManFeedbackService.updateApproveStatus(corpId, spNo, spStatus);
                break;
            case ADJUST_REFUND:
                adjustService.updateApproveStatus(corpId, spNo, spStatus);
                break;
            // Other enum values have no business service to notify; only the record is kept.
            default:
                break;
        }
    }

    @Override
    public void updatePayStatus(String corpId, String spNo, Integer payNotifyTyp, String outTradeNo) {
        log.info("updatePayStatus, corpId:{}, spNo:{}, payNotifyTyp:{}, outTradeNo:{}", corpId, spNo, payNotifyTyp,
                outTradeNo);
        // Matched by corp and number; a record belonging to another corp counts as missing.
        ApproveRecord record = approveRecordMapper.queryByBizIdAndSpNo(null, corpId, spNo);
        if (Objects.isNull(record) || !Objects.equals(corpId, record.getCorpId())) {
            log.info("根据corpId:{}, spNo:{}未查询到审批记录", corpId, spNo);
            return;
        }
        // The notify type is read as a PaymentStatusEnum value, and an unknown value leaves the
        // record untouched.
        PaymentStatusEnum paymentStatus = PaymentStatusEnum.get(payNotifyTyp);
        if (Objects.isNull(paymentStatus)) {
            log.info("未知的支付通知类型:{}", payNotifyTyp);
            return;
        }
        record.setPayStatus(paymentStatus.getValue());
        // Only a completed payment stamps payTime and clears the failure reason; other statuses
        // keep the previous reason.
        if (PaymentStatusEnum.COMPLETED_PAYMENT == paymentStatus) {
            record.setPayTime(new Date());
            record.setPayFailedReason("");
        }
        record.setUpdateTime(new Date());
        approveRecordMapper.updateByPrimaryKey(record);
    }

    @Override
    public void updateAccountName(ApprovalAccountNameReq accountNameReq) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("updateAccountName, req:{}, operatorId:{}", accountNameReq, userInfo.getId());
        accountNameReq.validateParams();
        ApproveRecord record = getRecord(userInfo.getBizId(), accountNameReq.getSpNo());
        // Only the payee name changes here; bank number and the other payee fields stay as first
        // read from the form.
        record.setAccountName(accountNameReq.getAccountName());
        // 账户有误导致打款失败的，改正后重新待打款
        if (Objects.equals(PaymentStatusEnum.FAILED.getValue(), record.getPayStatus())) {
            record.setPayStatus(PaymentStatusEnum.WAIT_PAYMENT.getValue());
            record.setPayFailedReason("");
        }
        record.setUpdateBy(userInfo.getId());
        record.setUpdateTime(new Date());
        approveRecordMapper.updateByPrimaryKey(record);
    }

    @Override
    public void handlePayEvent(String topic, ConsumerRecord record, Acknowledgment ack, PayEvent payEvent) {
        // topic 为去掉支付系统前缀（AP_）后的审批单号
        String spNo = topic;
        log.info("approval handlePayEvent spNo:{}, payEvent:{}", spNo, payEvent);
        PayEventType payEventType = PayEventType.getByType(payEvent.getEventType());
        if (Objects.isNull(payEventType)) {
            log.info("未知的支付事件类型:{}", payEvent.getEventType());
            return;
        }
        // Looked up by number alone, with neither merchant nor corp, because the topic carries
        // only the number.
        ApproveRecord approveRecord = approveRecordMapper.queryByBizIdAndSpNo(null, null, spNo);
        if (Objects.isNull(approveRecord)) {
            log.warn("根据spNo:{}未查询到审批记录", spNo);
            return;
        }
        Integer payStatus = approveRecord.getPayStatus();
        // A completed payment is final, so no later event changes it.
        if (Objects.equals(PaymentStatusEnum.COMPLETED_PAYMENT.getValue(), payStatus)) {
            log.warn("审批单:{}已打款，放弃处理", spNo);
            return;
        }
        String body = payEvent.getBody();
        String reason = payEventType.getDesc();
        // Transitions: an audit pass moves WAIT_PAYMENT to ON_PAYMENT; an audit reject moves
        // WAIT_PAYMENT to REFUSED_PAYMENT; a wrong account moves any status except completed to
        // FAILED; a mark-deal moves any status except completed to COMPLETED_PAYMENT.
        switch (payEventType) {
            case RefundAuditPass:
            case TransAuditPass:
                if (!Objects.equals(PaymentStatusEnum.WAIT_PAYMENT.getValue(), payStatus)) {
                    log.warn("审批单:{}的打款状态为:{},放弃处理", spNo, payStatus);
                    return;
                }
                approveRecord.setPayStatus(PaymentStatusEnum.ON_PAYMENT.getValue());
                break;
            case TransWrongAccount:
                // The third-party message from the body replaces the event description as the
                // reason when present; a body that fails to parse, or that has no channel result,
                // lands in the catch and keeps the description.
                if (StringUtils.isNotBlank(body)) {
                    try {
                        TransWrongAccountDto transWrongAccountDto = JacksonUtil.str2Obj(body, TransWrongAccountDto.class);
                        if (StringUtils.isNotBlank(transWrongAccountDto.getTransChannelResult().getThirdPartMsg())) {
                            reason = transWrongAccountDto.getTransChannelResult().getThirdPartMsg();
                        }
                    } catch (Exception ex) {
                        log.error("body:{}转换成TransWrongAccountDto发生异常:", body, ex);
                    }
                }
                approveRecord.setPayStatus(PaymentStatusEnum.FAILED.getValue());
                approveRecord.setPayFailedReason(reason);
                break;
            case RefundAuditReject:
            case TransAuditReject:
                if (!Objects.equals(PaymentStatusEnum.WAIT_PAYMENT.getValue(), payStatus)) {
                    log.warn("审批单:{}的打款状态为:{},放弃处理", spNo, payStatus);
                    return;
                }
                // The reject remark from the body, when present and parsable, replaces the event
                // description as the reason.
                if (StringUtils.isNotBlank(body)) {
                    try {
                        ApproveResult approveResult = JacksonUtil.str2Obj(body, ApproveResult.class);
                        if (StringUtils.isNotBlank(approveResult.getRemark())) {
                            reason = approveResult.getRemark();
                        }
                    } catch (Exception ex) {
                        log.error("body:{}转换成ApproveResult发生异常:", body, ex);
                    }
                }
                approveRecord.setPayStatus(PaymentStatusEnum.REFUSED_PAYMENT.getValue());
                approveRecord.setPayFailedReason(reason);
                break;
            case RefundMarkDeal:
            case TransMarkDeal:
                // 标记已打款
                approveRecord.setPayStatus(PaymentStatusEnum.COMPLETED_PAYMENT.getValue());
                // The event time is used when given, otherwise the current time.
                approveRecord.setPayTime(Objects.isNull(payEvent.getEventTime()) ? new Date() : payEvent.getEventTime());
                approveRecord.setPayFailedReason("");
                break;
            // Any other event type returns before the update, leaving the record unchanged.
            default:
                return;
        }
        approveRecord.setUpdateTime(new Date());
        approveRecordMapper.updateByPrimaryKey(approveRecord);
    }

    @Override
    public void downloadMediaId(ApprovalDownloadMeidaIdReq approvalDownloadMeidaIdReq) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("downloadMediaId, req:{}, operatorId:{}", approvalDownloadMeidaIdReq, userInfo.getId());
        approvalDownloadMeidaIdReq.validateParams();
        String mediaId = approvalDownloadMeidaIdReq.getMediaId();
        // A mediaId already stored is not downloaded again, so repeated requests do no further
        // work.
        if (Objects.nonNull(weworkFileMapper.queryByMediaId(mediaId))) {
            log.info("素材mediaId:{}已下载", mediaId);
            return;
        }
        String corpId = userInfo.getCorpId();
        // Fetched with the current user's corp token.
        File file = wwMaterialApi.getMedia(approveTokenService.getAccessToken(corpId), mediaId);
        if (Objects.isNull(file)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "企微素材不存在或已过期");
        }
        // A blank requested name falls back to the downloaded file's own name.
        String fileName = StringUtils.defaultIfBlank(approvalDownloadMeidaIdReq.getFileName(), file.getName());
        // The mediaId is part of the key, e.g. trade/<corpId>/<mediaId>/a.pdf, so files with the
        // same name under different media ids get different keys.
        String url = AliyunOssUtils.uploadFile(corpId, file, mediaId + "/" + fileName);
        WeworkFile weworkFile = new WeworkFile();
        weworkFile.setCorpId(corpId);
        weworkFile.setMediaId(mediaId);
        weworkFile.setFileName(fileName);
        weworkFile.setUrl(url);
        weworkFile.setCreateTime(new Date());
        // The row is inserted only after the upload returns; a failed upload throws and leaves no
        // row, so a later request tries again.
        weworkFileMapper.insert(weworkFile);
    }

    @Override
    public void add(ApprovalAddReq approvalAddReq) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("approval add, req:{}, operatorId:{}", approvalAddReq, userInfo.getId());
        approvalAddReq.validateParams();
        // The user's WeCom id becomes the creator of the approval, so without it nothing can be
        // submitted.
        if (StringUtils.isBlank(userInfo.getWeworkUserId())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户还没有企业微信id，不能发起审批");
        }
        String corpId = userInfo.getCorpId();
        // Takes this corp's first config with the requested template type; a config without a
        // template id counts as missing.
        FlowTemplateConfig config = flowTemplateConfigMapper.selectByCorpId(corpId).stream()
                .filter(item -> Objects.equals(item.getTemplateType(), approvalAddReq.getTemplateType()))
                .findFirst().orElse(null);
        if (Objects.isNull(config) || StringUtils.isBlank(config.getTemplateId())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前商户还未配置该审批模板");
        }
        ApplyData applyData = new ApplyData();
        applyData.setContents(approvalAddReq.getContents());
        ApplyEventReq applyEventReq = new ApplyEventReq();
        applyEventReq.setTemplateId(config.getTemplateId());
        applyEventReq.setCreatorUserId(userInfo.getWeworkUserId());
        // The value 1 leaves the choice of approvers to the template.
        applyEventReq.setUseTemplateApprover(NumberUtils.INTEGER_ONE);
        applyEventReq.setApplyData(applyData);
        ApplyEventResp applyEventResp = oaApi.applyEvent(approveTokenService.getAccessToken(corpId), applyEventReq);

        // A minimal SpInfo is assembled from the request with status IN_APPROVAL, so the record
        // exists before any callback; later callbacks update it by spNo.
        SpInfo spInfo = new SpInfo();
        spInfo.setSpNo(applyEventResp.getSpNo());
        spInfo.setSpName(config.getTemplateName());
        spInfo.setSpStatus(ApproveStatusEnum.IN_APPROVAL.getValue());
        spInfo.setTemplateId(config.getTemplateId());
        // Unix seconds, the same unit buildApproveRecord multiplies by 1000 for callbacks.
        spInfo.setApplyTime(System.currentTimeMillis() / 1000);
        SpInfo.User applyer = new SpInfo.User();
        applyer.setUserId(userInfo.getWeworkUserId());
        spInfo.setApplyer(applyer);
        spInfo.setApplyData(applyData);
        approveRecordMapper.insert(buildApproveRecord(null, userInfo.getBizId(), corpId, config, spInfo,
                userInfo.getId()));
    }

    @Override
    public List<ApprovalApplyData> adaptApproveApplyData(List<Content> contents, Boolean getUrl) {
        List<ApprovalApplyData> result = Lists.newArrayList();
        if (CollectionUtils.isEmpty(contents)) {
            return result;
        }
        for (Content content : contents) {
            ApprovalApplyData applyData = new ApprovalApplyData();
            applyData.setControl(StringUtils.defaultString(content.getControl()));
            // Only the first title text is used; no title gives "", so later title matching can
            // trim it without a null check.
            applyData.setTitle(CollectionUtils.isEmpty(content.getTitle()) ? ""
                    : StringUtils.defaultString(content.getTitle().get(0).getText()));
            applyData.setValue(adaptValue(content, getUrl));
            result.add(applyData);
        }
        return result;
    }

    /**
     * 控件取值转为文本：数字、金额为纯数字，日期为 yyyy-MM-dd[ HH:mm]，表格为每行控件列表的JSON
     */
    private String adaptValue(Content content, Boolean getUrl) {
        Value value = content.getValue();
        if (Objects.isNull(value)) {
            return "";
        }
        // A null control type becomes "" and falls to the default, which returns the plain text.
        switch (StringUtils.defaultString(content.getControl())) {
            case "Number":
                return StringUtils.defaultString(value.getNewNumber());
            case "Money":
                return StringUtils.defaultString(value.getNewMoney());
            case "Date":
                // The timestamp must be all digits in seconds; "1700000000" with type hour is
                // formatted as yyyy-MM-dd HH:mm in the JVM default time zone.
                if (Objects.isNull(value.getDate()) || !NumberUtils.isDigits(value.getDate().getTimestamp())) {
                    return "";
                }
                String pattern = "hour".equals(value.getDate().getType()) ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd";
                return new SimpleDateFormat(pattern).format(new Date(Long.parseLong(value.getDate().getTimestamp()) * 1000));
            case "Selector":
                if (Objects.isNull(value.getSelector()) || CollectionUtils.isEmpty(value.getSelector().getOptions())) {
                    return "";
                }
                // Options with no value text are skipped; each other option contributes its first
                // text, joined by commas.
                return value.getSelector().getOptions().stream()
                        .filter(option -> CollectionUtils.isNotEmpty(option.getValue()))
                        .map(option -> option.getValue().get(0).getText()).collect(Collectors.joining(","));
            case "Contact":
                if (CollectionUtils.isEmpty(value.getMembers())) {
                    return "";
                }
                return value.getMembers().stream().map(Value.Member::getName).collect(Collectors.joining(","));
            case "File":
                if (CollectionUtils.isEmpty(value.getFiles())) {
                    return "";
                }
                List<String> fileIds = value.getFiles().stream().map(ApproveFile::getFileId).collect(Collectors.toList());
                // Without getUrl the ids are returned as they are and no database lookup runs.
                if (!Boolean.TRUE.equals(getUrl)) {
                    return String.join(",", fileIds);
                }
                // Duplicate media ids keep the first URL, and ids never downloaded show the raw
                // id.
                Map<String, String> mediaId2Url = getMediaFiles(fileIds).stream()
                        .collect(Collectors.toMap(MediaFileDto::getMediaId, MediaFileDto::getUrl, (a, b) -> a));
                return fileIds.stream().map(fileId -> mediaId2Url.getOrDefault(fileId, fileId))
                        .collect(Collectors.joining(","));
            case "Table":
                // Each child row is adapted recursively with the same getUrl, giving a JSON array
                // of arrays; a table with no rows gives "[]".
                List<List<ApprovalApplyData>> rows = Lists.newArrayList();
                if (CollectionUtils.isNotEmpty(value.getChildren())) {
                    for (Value.Child child : value.getChildren()) {
                        rows.add(adaptApproveApplyData(child.getList(), getUrl));
                    }
                }
                return JSON.toJSONString(rows);
            default:
                return StringUtils.defaultString(value.getText());
        }
    }

    /**
     * 由审批详情构造（或更新）审批记录；金额、收款信息只在新建时取自表单，之后可单独修改
     */
    private ApproveRecord buildApproveRecord(ApproveRecord record, Long bizId, String corpId,
                                             FlowTemplateConfig config, SpInfo spInfo, Long operatorId) {
        Date now = new Date();
        String applyerUserId = Objects.isNull(spInfo.getApplyer()) ? null : spInfo.getApplyer().getUserId();
        // Only an isPayApply value of 1 marks a payment application; null or any other value
        // counts as false.
        boolean isPayApply = NumberUtils.INTEGER_ONE.equals(config.getIsPayApply());
        // Parsed with getUrl=false, so File controls in the stored applyData hold media ids, not
        // URLs.
        List<ApprovalApplyData> applyDataList = adaptApproveApplyData(
                Objects.isNull(spInfo.getApplyData()) ? null : spInfo.getApplyData().getContents(), false);
        if (Objects.isNull(record)) {
            record = new ApproveRecord();
            record.setBizId(bizId);
            record.setCorpId(corpId);
            record.setSpNo(spInfo.getSpNo());
            record.setIsDelete(false);
            record.setIsSyncReport(false);
            record.setCreateTime(now);
            // A new record starts at WAIT_PAYMENT only when it is a pay application and its
            // template type is not in notNeedPayTemplateIds; otherwise it starts at NO_NEED_PAY.
            record.setPayStatus(isNeedPay(isPayApply, config.getTemplateType())
                    ? PaymentStatusEnum.WAIT_PAYMENT.getValue() : PaymentStatusEnum.NO_NEED_PAY.getValue());
            if (StringUtils.isNotBlank(applyerUserId)) {
                record.setApplyerId(scrmUserService.getUserIdByWeworkUserId(corpId, applyerUserId));
            }
            // 金额取表单中的第一个金额控件，没有时取“支付金额”（如奖励审批以文本控件填写）
            String payAmountText = getPropertyValue(applyDataList, TITLE_PAY_AMOUNT);
            // Example: controls Money "", Money "100.50" and a text titled 支付金额 holding "80" give
            // 100.50, because the first numeric Money wins; with no numeric Money, 80 is used; if
            // neither is numeric the amount is null.
            record.setPayAmount(applyDataList.stream()
                    .filter(item -> "Money".equals(item.getControl()) && NumberUtils.isCreatable(item.getValue()))
                    .map(item -> new BigDecimal(item.getValue())).findFirst()
                    .orElse(NumberUtils.isCreatable(payAmountText) ? new BigDecimal(payAmountText) : null));
            record.setAccountName(getPropertyValue(applyDataList, TITLE_ACCOUNT_NAME));
            record.setBankNo(getPropertyValue(applyDataList, TITLE_BANK_NO));
            record.setBankName(getPropertyValue(applyDataList, TITLE_BANK_NAME));
            record.setPayCompany(getPropertyValue(applyDataList, TITLE_PAY_COMPANY));
            record.setAccountTypeStr(getPropertyValue(applyDataList, TITLE_ACCOUNT_TYPE));
        }
        // applyTime is in seconds; when it is missing the existing value is kept, which is null on
        // creation.
        record.setApplyTime(Objects.isNull(spInfo.getApplyTime()) ? record.getApplyTime()
                : new Date(spInfo.getApplyTime() * 1000));
        record.setApplyerWeworkUserId(applyerUserId);
        record.setApplyerWeworkPartyId(Objects.isNull(spInfo.getApplyer()) ? null : spInfo.getApplyer().getPartyId());
        record.setSpName(spInfo.getSpName());
        record.setSpStatus(spInfo.getSpStatus());
        record.setTemplateId(spInfo.getTemplateId());
        record.setTemplateType(config.getTemplateType());
        record.setIsPayApply(isPayApply);
        // The merged spInfo is stored whole as JSON, and parseSpInfo reads it back for detail and
        // list.
        record.setSpInfo(JSON.toJSONString(spInfo));
        record.setApplyData(JSON.toJSONString(applyDataList));
        record.setComments(JSON.toJSONString(spInfo.getComments()));
        // Notified users are stored as comma-joined WeCom ids, or "" when there are none.
        record.setNotifyer(CollectionUtils.isEmpty(spInfo.getNotifyer()) ? "" : spInfo.getNotifyer().stream()
                .map(SpInfo.User::getUserId).collect(Collectors.joining(",")));
        record.setUpdateBy(operatorId);
        record.setUpdateTime(now);
        return record;
    }

    private List<ApprovalSpRecord> adaptSpRecord(String corpId, List<SpInfo.SpRecord> spRecords) {
        List<ApprovalSpRecord> result = Lists.newArrayList();
        if (CollectionUtils.isEmpty(spRecords)) {
            return result;
        }
        // Approver ids from every step are gathered first, so names are resolved once for the
        // whole list.
        Set<String> approverIds = spRecords.stream().filter(spRecord -> Objects.nonNull(spRecord.getDetails()))
                .flatMap(spRecord -> spRecord.getDetails().stream())
                .filter(detail -> Objects.nonNull(detail.getApprover()))
                .map(detail -> detail.getApprover().getUserId()).collect(Collectors.toSet());
        Map<String, String> weworkUserId2Name = getWeworkUserNames(corpId, approverIds);
        for (SpInfo.SpRecord spRecord : spRecords) {
            ApprovalSpRecord approvalSpRecord = new ApprovalSpRecord();
            approvalSpRecord.setSpStatus(spRecord.getSpStatus());
            approvalSpRecord.setSpStatusDesc(getSpStatusDesc(spRecord.getSpStatus()));
            approvalSpRecord.setApproverAttr(spRecord.getApproverAttr());
            // The raw details are kept alongside the converted ones below, which add status text
            // and names.
            approvalSpRecord.setDetails(spRecord.getDetails());
            List<ApprovalSpRecordDetail> recordDetails = Lists.newArrayList();
            if (CollectionUtils.isNotEmpty(spRecord.getDetails())) {
                for (Detail detail : spRecord.getDetails()) {
                    ApprovalSpRecordDetail recordDetail = new ApprovalSpRecordDetail();
                    recordDetail.setSpStatus(detail.getSpStatus());
                    recordDetail.setSpStatusDesc(getSpStatusDesc(detail.getSpStatus()));
                    recordDetail.setSpeech(detail.getSpeech());
                    // spTime seconds are narrowed to int.
                    recordDetail.setSpTime(Objects.isNull(detail.getSpTime()) ? null : detail.getSpTime().intValue());
                    if (Objects.nonNull(detail.getApprover())) {
                        recordDetail.setApproverName(weworkUserId2Name.get(detail.getApprover().getUserId()));
                    }
                    recordDetails.add(recordDetail);
                }
            }
            approvalSpRecord.setApprovalSpRecordDetail(recordDetails);
            result.add(approvalSpRecord);
        }
        return result;
    }

    private List<ApprovalComment> adaptComments(String corpId, List<SpInfo.Comment> comments) {
        List<ApprovalComment> result = Lists.newArrayList();
        if (CollectionUtils.isEmpty(comments)) {
            return result;
        }
        // Commenter ids are gathered first so that names are resolved once for all comments.
        Set<String> commentUserIds = comments.stream().filter(comment -> Objects.nonNull(comment.getCommentUserInfo()))
                .map(comment -> comment.getCommentUserInfo().getUserId()).collect(Collectors.toSet());
        Map<String, String> weworkUserId2Name = getWeworkUserNames(corpId, commentUserIds);
        for (SpInfo.Comment comment : comments) {
            ApprovalComment approvalComment = new ApprovalComment();
            approvalComment.setCommentContent(comment.getCommentContent());
            approvalComment.setCommentId(comment.getCommentId());
            // Comment time is in seconds and is converted to a Date.
            approvalComment.setCommentTime(Objects.isNull(comment.getCommentTime()) ? null
                    : new Date(comment.getCommentTime() * 1000));
            if (Objects.nonNull(comment.getCommentUserInfo())) {
                approvalComment.setCommentUserId(comment.getCommentUserInfo().getUserId());
                approvalComment.setCommentUserName(weworkUserId2Name.get(comment.getCommentUserInfo().getUserId()));
            }
            approvalComment.setMediaId(comment.getMediaId());
            // Each comment's media ids are looked up on their own; media never downloaded is
            // simply missing from the list.
            approvalComment.setMediaUrl(getMediaFiles(comment.getMediaId()));
            result.add(approvalComment);
        }
        return result;
    }

    /**
     * 已下载的企微素材
     */
    private List<MediaFileDto> getMediaFiles(Collection<String> mediaIds) {
        // Returns an empty list for null or empty input without querying.
        if (CollectionUtils.isEmpty(mediaIds)) {
            return Lists.newArrayList();
        }
        return weworkFileMapper.queryListByMediaIds(mediaIds).stream().map(weworkFile -> {
            MediaFileDto mediaFileDto = new MediaFileDto();
            mediaFileDto.setMediaId(weworkFile.getMediaId());
            mediaFileDto.setFileName(weworkFile.getFileName());
            mediaFileDto.setUrl(weworkFile.getUrl());
            return mediaFileDto;
        }).collect(Collectors.toList());
    }

    /**
     * 企微用户id -> 姓名，未知的显示企微用户id
     */
    private Map<String, String> getWeworkUserNames(String corpId, Set<String> weworkUserIds) {
        Map<String, String> result = Maps.newHashMap();
        Map<String, Long> weworkUserId2UserId = Maps.newHashMap();
        // Each id first maps to itself, so an id with no system user or no name still shows
        // something; blank ids are left out.
        for (String weworkUserId : weworkUserIds) {
            if (StringUtils.isBlank(weworkUserId)) {
                continue;
            }
            result.put(weworkUserId, weworkUserId);
            // One user lookup per id; the names are then fetched in a single batch.
            Long userId = scrmUserService.getUserIdByWeworkUserId(corpId, weworkUserId);
            if (Objects.nonNull(userId)) {
                weworkUserId2UserId.put(weworkUserId, userId);
            }
        }
        if (!weworkUserId2UserId.isEmpty()) {
            Map<Long, String> userId2Name = scrmUserService.getNameByIds(weworkUserId2UserId.values());
            weworkUserId2UserId.forEach((weworkUserId, userId) -> {
                if (StringUtils.isNotBlank(userId2Name.get(userId))) {
                    result.put(weworkUserId, userId2Name.get(userId));
                }
            });
        }
        return result;
    }

    /**
     * 支付系统中该审批单转账的回单地址
     */
    private String getPayFileUrl(String corpId, String spNo) {
        WsTransRecordListReq req = new WsTransRecordListReq();
        req.setCorpId(corpId);
        // The payment system keys the transfer by the APPROVAL mark followed by spNo.
        req.setBizTransNum(RefundPaymentBusinessTypeEnum.APPROVAL.getMark() + spNo);
        PageDto pageDto = new PageDto();
        // Only the first record of page one is read.
        pageDto.setPageNum(1);
        pageDto.setPageSize(1);
        req.setPageDto(pageDto);
        ApiResult apiResult = payTransService.getWsTransRecordList(req);
        // Null when the service returns nothing or an empty list.
        if (Objects.isNull(apiResult) || CollectionUtils.isEmpty((Collection<?>) apiResult.getData())) {
            return null;
        }
        List<WsTransRecordListResp> data = (List<WsTransRecordListResp>) apiResult.getData();
        return data.get(0).getFileUrl();
    }

    private Map<String, FlowTemplateConfig> getTemplateId2Config(String corpId) {
        // Configs without a template id are skipped, and when two share an id the first one wins.
        return flowTemplateConfigMapper.selectByCorpId(corpId).stream()
                .filter(config -> StringUtils.isNotBlank(config.getTemplateId()))
                .collect(Collectors.toMap(FlowTemplateConfig::getTemplateId, config -> config, (a, b) -> a));
    }

    private ApproveRecord getRecord(Long bizId, String spNo) {
        ApproveRecord record = approveRecordMapper.queryByBizIdAndSpNo(bizId, null, spNo);
        // The returned row's bizId is checked again, so a row of another merchant is reported as
        // not found.
        if (Objects.isNull(record) || !Objects.equals(bizId, record.getBizId())) {
            log.info("根据bizId:{}, spNo:{}未查询到审批记录", bizId, spNo);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "审批单不存在");
        }
        return record;
    }

    private SpInfo parseSpInfo(ApproveRecord record) {
        // Blank JSON, or JSON that parses to null, gives an empty SpInfo so callers can read its
        // lists without null checks.
        SpInfo spInfo = StringUtils.isBlank(record.getSpInfo()) ? null : JSON.parseObject(record.getSpInfo(), SpInfo.class);
        return Objects.isNull(spInfo) ? new SpInfo() : spInfo;
    }

    private boolean isNeedPay(Boolean isPayApply, Integer templateType) {
        // A null isPayApply counts as false.
        return Boolean.TRUE.equals(isPayApply) && !FlowTemplateTypeEnum.notNeedPayTemplateIds.contains(templateType);
    }

    private String getPropertyValue(List<ApprovalApplyData> applyDataList, String title) {
        // Titles are trimmed before the exact match; the first match wins, and "" is returned when
        // none matches.
        return applyDataList.stream().filter(item -> title.equals(item.getTitle().trim())).map(ApprovalApplyData::getValue)
                .findFirst().orElse("");
    }

    private String getSpStatusDesc(Integer spStatus) {
        ApproveStatusEnum statusEnum = Objects.isNull(spStatus) ? null : ApproveStatusEnum.get(spStatus);
        return Objects.isNull(statusEnum) ? "" : statusEnum.getDesc();
    }

    private String getPayStatusDesc(Integer payStatus) {
        // The status is passed to the enum as it is, even when null; an unknown status gives "".
        PaymentStatusEnum statusEnum = PaymentStatusEnum.get(payStatus);
        return Objects.isNull(statusEnum) ? "" : statusEnum.getDesc();
    }

    private String getTemplateName(Integer templateType) {
        FlowTemplateTypeEnum typeEnum = Objects.isNull(templateType) ? null : FlowTemplateTypeEnum.get(templateType);
        return Objects.isNull(typeEnum) ? "" : typeEnum.getDesc();
    }

    /**
     * Both branches scale to two decimals with HALF_UP, e.g. 10.005 becomes 10.01 and null becomes
     * 0.00.
     */
    private BigDecimal toAmount(BigDecimal amount) {
        if (Objects.isNull(amount)) {
            return BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
        }
        return amount.setScale(2, RoundingMode.HALF_UP);
    }
}
