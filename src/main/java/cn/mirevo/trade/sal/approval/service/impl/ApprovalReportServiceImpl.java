/*
 * Builds the approval expense report from approval records. Records come through
 * ApproveRecordMapper, and each record's stored form (the spInfo JSON) is turned into title/value
 * rows by ApprovalService. Every record becomes one main report row plus template-specific child
 * rows for pay or check amounts, tax lines, loan write-offs and monthly amortization or
 * depreciation. calcReportList drives this for queries, while syncCorpsApprovaReport runs
 * handleSyncApprovalReport per corp on a shared pool and flattens main rows and children into
 * ApproveReport rows for a batch insert. Child rows are deep clones of the main row, so whatever
 * the main row holds at clone time is copied and the order of setter calls on it matters.
 */
package cn.mirevo.trade.sal.approval.service.impl;

import cn.mirevo.trade.common.enums.FlowTemplateTypeEnum;
import cn.mirevo.trade.common.utils.DateUtil;
import cn.mirevo.trade.common.utils.IdGen;
import cn.mirevo.trade.dal.approve.dto.ApprovalQueryParam;
import cn.mirevo.trade.dal.approve.entity.ApproveRecord;
import cn.mirevo.trade.dal.approve.entity.ApproveReport;
import cn.mirevo.trade.dal.approve.mapper.ApproveRecordMapper;
import cn.mirevo.trade.dal.approve.mapper.ApproveReportMapper;
import cn.mirevo.trade.sal.approval.dto.resp.ApprovalApplyData;
import cn.mirevo.trade.sal.approval.dto.resp.ApprovalReportResp;
import cn.mirevo.trade.sal.approval.dto.resp.ApprovalSummaryResp;
import cn.mirevo.trade.sal.approval.service.ApprovalReportService;
import cn.mirevo.trade.sal.approval.service.ApprovalService;
import cn.mirevo.wework.sdk.entity.oa.SpInfo;

import com.alibaba.dubbo.common.utils.CollectionUtils;
import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.ScrmBizService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 审批报表
 */
@Service
public class ApprovalReportServiceImpl implements ApprovalReportService {

    private static final Logger log = LoggerFactory.getLogger(ApprovalReportServiceImpl.class);

    @Autowired
    private ApproveRecordMapper approveRecordMapper;

    @Autowired
    private ScrmUserService scrmUserService;
    @Autowired
    private ApprovalService approvalService;
    @Autowired
    private IdGen idGen;

    @Autowired
    private UserRoleCommonService userRoleCommonService;

    /**
     * Invoice company value that the teacher and travel VAT calculations compare against; only
     * transport details invoiced to this company get the tax-inclusive conversion in
     * calcTeacherDetailAmount.
     */
    private final static String HEAD_QUARTER_NAME = "格木教育";

    /**
     * Shared by every syncCorpsApprovaReport call, so at most four corps are synced at the same
     * time and further tasks wait in the pool queue. The field is not static, so each instance of
     * this bean owns its own pool.
     */
    ExecutorService executorService = Executors.newFixedThreadPool(4);

    @Autowired
    private ScrmBizService scrmBizService;

    @Resource
    private ApproveReportMapper approveReportMapper;

    /**
     * Maps a property-fee detail name to the fee type written on its monthly pay lines in
     * buildPropertyApplyChildren. The within-one-year and over-one-year variants collapse to the
     * same type, and a detail name missing from the map gives those rows a null fee type.
     */
    private Map<String, String> AMORTIZE_MAP = new HashMap<String, String>() {
        {
            put("一年内物业", "物业");
            put("一年内房租", "房租");
            put("房租合同一年以上装修费", "装修");
            put("房租合同一年以内装修费", "装修");
            put("一年以上物业", "物业");
            put("一年以上房租", "房租");
        }
    };

    /**
     * Depreciation length in months for each fixed-asset detail name; it sets how many monthly
     * rows buildFixedAssetsApplyChildren creates, and a detail name not listed here makes that
     * method throw a RuntimeException.
     */
    private Map<String, Integer> FIXED_ASSETS_DEPRECIATION_MONTH_MAP = new HashMap<String, Integer>() {
        {
            put("电子设备", 36);
            put("器具、家具、工具等", 60);
            put("运输工具", 48);
        }
    };

    /**
     * Returns one main row per approval record on the requested page, each carrying its child
     * rows, or an empty list when the count query finds nothing. The params object is changed in
     * place: its bizId and its page count are overwritten before the list query reads it.
     */
    @Override
    public List<ApprovalReportResp> calcReportList(ApprovalQueryParam params) {
        log.info("approvalReportReq req: {}", JSON.toJSONString(params));
        List<ApprovalReportResp> resps = Lists.newArrayList();
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = params.getBizId();
        // When a logged-in user is present, that user's biz id replaces the one in params; with no
        // current user the caller-supplied bizId is kept, which is what handleSyncApprovalReport
        // passes in.
        if (userInfo != null) {
            bizId = userInfo.getBizId();
        }
        params.setBizId(bizId);
        Integer count = approveRecordMapper.queryReportCount(params);
        // A zero count returns at once, so the list query and the applicant name lookup are
        // skipped.
        if (count == 0) {
            log.info("没有审批记录");
            return Lists.newArrayList();
        }
        // The total is written into the caller's PageDto before the list query runs with the same
        // params.
        params.getPageDto().setCount(count);
        List<ApproveRecord> approveRecords = approveRecordMapper.queryReportList(params);
        // Applicant names are fetched in one batch for the whole page rather than once per record.
        List<Long> applyerIds = approveRecords.stream().map(ApproveRecord::getApplyerId).collect(Collectors.toList());
        Map<Long, String> userId2userNameMap = scrmUserService.getNameByIds(applyerIds);
        for (ApproveRecord approveRecord : approveRecords) {
            ApprovalReportResp listResp = new ApprovalReportResp();
            BeanUtils.copyProperties(approveRecord, listResp);
            // The summary is only built when the applicant id resolves to a name; otherwise
            // summary keeps whatever BeanUtils copied from the record.
            if (userId2userNameMap.get(approveRecord.getApplyerId()) != null) {
                listResp.setApplyerName(userId2userNameMap.get(approveRecord.getApplyerId()));
                // The format is name&templateDesc-spNo, then (accountName) when an account name is
                // present, then one extra bracketed form value for the two templates below. For
                // example, applicant A, template desc D, spNo 123 and account X give A&D-123(X).
                String summary =  listResp.getApplyerName() + "&" + FlowTemplateTypeEnum.get(approveRecord.getTemplateType()).getDesc() + "-" + approveRecord.getSpNo();
                if (StringUtils.isNotEmpty(approveRecord.getAccountName())) {
                    summary += "(" + approveRecord.getAccountName() + ")";
                }
                // For these two templates the form is parsed one extra time just to read one
                // field; a missing field comes back from getPropertyValue as an empty string,
                // which gives a trailing ().
                if (approveRecord.getTemplateType().equals(FlowTemplateTypeEnum.FEE_DEPOSIT_RETURN.getValue())) {
                    // 归还押金单位或个人
                    List<ApprovalApplyData> approvalApplyDataList = getApprovalApplyData(approveRecord);
                    summary += "(" + getPropertyValue(approvalApplyDataList, "归还押金单位或个人") + ")";
                } else if (approveRecord.getTemplateType().equals(FlowTemplateTypeEnum.FEE_LOAN_TRANSFER_APPLY.getValue())) {
                    // 转移类型
                    List<ApprovalApplyData> approvalApplyDataList = getApprovalApplyData(approveRecord);
                    summary += "(" + getPropertyValue(approvalApplyDataList, "转移类型") + ")";
                }
                listResp.setSummary(summary);
            }
            // Set for every record whether or not the name lookup succeeded;
            // FlowTemplateTypeEnum.get must resolve the stored template type.
            listResp.setTemplateName(FlowTemplateTypeEnum.get(approveRecord.getTemplateType()).getDesc());
            // The parsed form rows are attached as adaptApplyData so the child builders can read
            // them. The 发票公司 value becomes both the main row's fee type name and its pay company,
            // and child rows later replace the fee type on their own copies.
            List<ApprovalApplyData> approvalApplyDataList = getApprovalApplyData(approveRecord);
            String payCompany = getPropertyValue(approvalApplyDataList, "发票公司");
            listResp.setFeeTypeName(payCompany);
            listResp.setPayCompany(payCompany);
            listResp.setPayTime(approveRecord.getPayTime());
            listResp.setAdaptApplyData(approvalApplyDataList);
            // Children must be built before cleanExternalData, because every builder reads
            // adaptApplyData from the main row and clones it. buildReportChildren also gives the
            // main row its num and may move payAmount into checkAmount.
            listResp.setChildren(buildReportChildren(listResp));
            cleanExternalData(listResp);
            resps.add(listResp);

        }
        return resps;
    }

    /**
     * Parses the stored spInfo JSON into an SpInfo and lets ApprovalService turn its apply-data
     * contents into flat title/value rows. Each call parses the JSON again, so calcReportList may
     * parse one record twice.
     */
    private List<ApprovalApplyData> getApprovalApplyData(ApproveRecord approveRecord) {
        SpInfo spInfo = JSON.parseObject(approveRecord.getSpInfo(), SpInfo.class);
        List<ApprovalApplyData> approvalApplyDataList = approvalService.adaptApproveApplyData(spInfo.getApplyData().getContents(), false);
        return approvalApplyDataList;
    }

    /**
     * Sums the pay amount of matching records through queryReportTotalPayAmount. Unlike
     * calcReportList, it always takes bizId from the logged-in user.
     */
    @Override
    public ApprovalSummaryResp  summary(ApprovalQueryParam params) {
        log.info("approvalReportReq req: {}", JSON.toJSONString(params));
        ApprovalSummaryResp resp = new ApprovalSummaryResp();
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        params.setBizId(bizId);
        // With no type filter, the query is further limited to the users this user manages, as
        // returned by UserRoleCommonService.
        if (params.getType() == null) {
            Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
            params.setManageUserIds(manageUserIds);
        }
        BigDecimal totalPayAmount = approveRecordMapper.queryReportTotalPayAmount(params);
        // A null sum, as when no rows match, is reported as zero; otherwise it is rounded to two
        // places HALF_UP, so 12.345 becomes 12.35.
        BigDecimal totalPayAmounBigDecimal = BigDecimal.ZERO;
        if (totalPayAmount != null) {
            totalPayAmounBigDecimal = totalPayAmount.setScale(2, RoundingMode.HALF_UP);
        }
        resp.setTotalAmount(totalPayAmounBigDecimal);
        return resp;
    }

    /**
     * Submits one task per corp id to executorService and returns without waiting for any of them.
     * A failure in one corp is only logged by exceptionally and does not affect the other corps or
     * the caller.
     */
    @Override
    public void syncCorpsApprovaReport(Set<String> corpIds) {
        corpIds.forEach(corpId -> {
            CompletableFuture.runAsync(() -> handleSyncApprovalReport(corpId), executorService)
                    .exceptionally(ex -> {
                        log.error("发生异常: ", ex);
                        return null;
                    });
        });
    }

    /**
     * Asks for page 1 with size 500 of the corp's records filtered by isSyncReport 0, writes their
     * report rows, then passes their spNos to updateIsSyncReportSpNos. The corp id must resolve to
     * a biz, since biz.getId() is read straight away.
     */
    @Transactional
    public void handleSyncApprovalReport(String coprId) {
        BizSimpleDto biz = scrmBizService.getByCorpId(coprId);
        log.info("同步审批记录到审批报表，bizId:{}", biz.getId());
        ApprovalQueryParam param = new ApprovalQueryParam();
        PageDto pageDto = new PageDto();
        pageDto.setPageNum(1);
        pageDto.setPageSize(500);
        param.setPageDto(pageDto);
        param.setIsSyncReport(0);
        param.setBizId(biz.getId());
        // Reuses calcReportList, so the stored rows are the same main and child rows the query
        // screen builds; param.bizId is kept unless a current user is found.
        List<ApprovalReportResp> list = calcReportList(param);
        if (CollectionUtils.isEmpty(list)) {
            log.info("没有可同步到报表的记录， 商户信息：{}", biz);
            return;
        }
        // spNos are taken from main rows only, since children are clones that share their parent's
        // spNo. Passing ApprovalReportResp to ApproveRecord::getSpNo compiles only because it is a
        // subtype of ApproveRecord. The insert runs before the flag update.
        List<ApproveReport> insertReportData = buildApproveReportList(list);
        List<String> spNos = list.stream().map(ApproveRecord::getSpNo).collect(Collectors.toList());
        approveReportMapper.batchInsert(insertReportData);
        approveRecordMapper.updateIsSyncReportSpNos(biz.getId(), spNos);
    }

    /**
     * Flattens the tree one level, with each main row followed by its own children in insert
     * order. For a property apply, that is the main row, the loan row, then two rows per detail
     * and two per amortized month.
     */
    private List<ApproveReport> buildApproveReportList(List<ApprovalReportResp> list) {
        List<ApproveReport> insertReportData = Lists.newArrayList();
        list.forEach(item -> {
            // Loan-transfer main rows are left out, so only their four child rows are stored;
            // every other template stores its main row too.
            if (item.getTemplateType().intValue() != FlowTemplateTypeEnum.FEE_LOAN_TRANSFER_APPLY.getValue()) {
                insertReportData.add(buildApproveReport(item));
            }
            if (CollectionUtils.isNotEmpty(item.getChildren())) {
                item.getChildren().forEach(child -> {
                    insertReportData.add(buildApproveReport(child));
                });
            }
        });
        return insertReportData;
    }

    /**
     * Copies report fields one to one, except that payAmount is stored as amount and payCompany as
     * company. createTime and updateTime are both the moment of building, not the approval's
     * payTime.
     */
    private ApproveReport buildApproveReport(ApprovalReportResp calcReport) {
        log.info("同步报表: spNo{}", calcReport.getSpNo());
        ApproveReport approveReport = new ApproveReport();
        approveReport.setBizId(calcReport.getBizId());
        approveReport.setCorpId(calcReport.getCorpId());
        approveReport.setSpNo(calcReport.getSpNo());
        approveReport.setSummary(calcReport.getSummary());
        approveReport.setPayTime(calcReport.getPayTime());
        approveReport.setFeeTypeName(calcReport.getFeeTypeName());
        approveReport.setNodeStr(calcReport.getNodeStr());
        approveReport.setProjectStr(calcReport.getProjectStr());
        approveReport.setResearchName(calcReport.getResearchName());
        approveReport.setCheckLoanName(calcReport.getCheckLoanName());
        approveReport.setCheckLoanAccount(calcReport.getCheckLoanAccount());
        approveReport.setInvoiceCount(calcReport.getInvoiceCount());
        approveReport.setAmount(calcReport.getPayAmount());
        approveReport.setCheckAmount(calcReport.getCheckAmount());
        approveReport.setCreateTime(new Date());
        approveReport.setUpdateTime(new Date());
        approveReport.setCompany(calcReport.getPayCompany());
        return approveReport;
    }

    /**
     * 构造子项
     * @param mainReportRow
     * @return
     */
    private List<ApprovalReportResp> buildReportChildren(ApprovalReportResp mainReportRow) {
        // Dispatches on template type. Each branch clones the main row, so a child copies whatever
        // amounts the main row holds at that moment, and a branch that changes the main row before
        // cloning passes the change on. Template types not listed get no children, and their main
        // row keeps its pay amount.
        List<ApprovalReportResp> children = Lists.newArrayList();
        Integer templateType = mainReportRow.getTemplateType();
        // 主项num
        mainReportRow.setNum(idGen.getNum());
        // Borrow-money apply: the clone keeps the original payAmount as a 借款 row with the payee
        // name and account. The main row moves the amount to checkAmount and clears payAmount, so
        // a pay of 500 gives the main row check 500 and the child pay 500.
        if (templateType.equals(FlowTemplateTypeEnum.BORROW_MONEY_APPLY.getValue())) {
            // SerializationUtils.clone makes a deep copy through Java serialization, so later
            // changes to the child do not reach the main row, and the reverse also holds.
            ApprovalReportResp child1 = SerializationUtils.clone(mainReportRow);
            child1.setFeeTypeName("借款");
            child1.setNum(idGen.getNum());
            mainReportRow.setCheckAmount(mainReportRow.getPayAmount());
            child1.setCheckLoanName(getPropertyValue(child1.getAdaptApplyData(), "收款户名"));
            child1.setCheckLoanAccount(getPropertyValue(child1.getAdaptApplyData(), "收款账号"));
            mainReportRow.setPayAmount(null);
            cleanExternalData(child1);
            children.add(child1);
        } else if (templateType.equals(FlowTemplateTypeEnum.FEE_APPLY_FOR_STUDENT_AWARD.getValue())) {
            // Student-award apply: the clone is taken before the main row changes, so it keeps
            // payAmount as a 推荐奖 row with department and project read from the form. The main row
            // then swaps payAmount into checkAmount.
            ApprovalReportResp child1 = SerializationUtils.clone(mainReportRow);
            child1.setFeeTypeName("推荐奖");
            child1.setNodeStr(getPropertyValue(child1.getAdaptApplyData(), "发票公司"));
            child1.setProjectStr(getPropertyValue(child1.getAdaptApplyData(), "项目归属"));
            child1.setNum(idGen.getNum());
            child1.setAdaptApplyData(null);
            mainReportRow.setCheckAmount(mainReportRow.getPayAmount());
            mainReportRow.setPayAmount(null);
            cleanExternalData(child1);
            children.add(child1);
        } else if (templateType.equals(FlowTemplateTypeEnum.FEE_PAY_BACK.getValue())) {
            // Pay-back: the repaid amount from 还款金额 becomes both the child's checkAmount and the
            // main row's payAmount, replacing the original pay amount, and it counts as zero when
            // empty. For example, 300 gives the main row pay 300 with no check, and the child
            // check 300 with no pay. A non-numeric value makes the BigDecimal constructor throw.
            ApprovalReportResp child1 = SerializationUtils.clone(mainReportRow);
            child1.setFeeTypeName("借款");
            child1.setNum(idGen.getNum());
            // 借款人：还款人
            // 借款户名：还款账户
            child1.setCheckLoanName(getPropertyValue(child1.getAdaptApplyData(), "还款人"));
            child1.setCheckLoanAccount(getPropertyValue(child1.getAdaptApplyData(), "还款账户"));
            mainReportRow.setCheckAmount(mainReportRow.getPayAmount());
            // 还款人：还款金额
            String loanAmount = getPropertyValue(child1.getAdaptApplyData(), "还款金额");
            BigDecimal loanAmountValue = new BigDecimal(0);
            if (StringUtils.isNotEmpty(loanAmount)) {
                loanAmountValue = new BigDecimal(loanAmount);;
            }
            child1.setCheckAmount(loanAmountValue);
            child1.setPayAmount(null);
            mainReportRow.setPayAmount(loanAmountValue);
            mainReportRow.setCheckAmount(null);
            child1.setAdaptApplyData(null);
            cleanExternalData(child1);
            children.add(child1);
        } else if (templateType.equals(FlowTemplateTypeEnum.FEE_DEPOSIT_APPLY.getValue())) {
            // 押金申请
            ApprovalReportResp child1 = SerializationUtils.clone(mainReportRow);
            // Deposit apply: the child keeps the pay amount as a 押金 pay line, with the applicant
            // as name and 收取押金单位或个人 as account. The main row swaps the amount to checkAmount.
            child1.setFeeTypeName("押金");
            child1.setNum(idGen.getNum());
            // 申请人：收款单位或个人
            child1.setCheckLoanName(child1.getApplyerName());
            child1.setCheckLoanAccount(getPropertyValue(child1.getAdaptApplyData(), "收取押金单位或个人"));
            child1.setCheckAmount(null);
            child1.setPayAmount(mainReportRow.getPayAmount());
            mainReportRow.setCheckAmount(mainReportRow.getPayAmount());
            mainReportRow.setPayAmount(null);
            child1.setAdaptApplyData(null);
            cleanExternalData(child1);
            children.add(child1);
        } else if (templateType.equals(FlowTemplateTypeEnum.FEE_DEPOSIT_RETURN.getValue())) {
            // 归还押金流程的报表（押金）
            ApprovalReportResp child1 = SerializationUtils.clone(mainReportRow);
            // Deposit return works the other way: the child checks the main pay amount against the
            // refunding party, while the main row keeps payAmount and has its checkAmount cleared.
            child1.setFeeTypeName("押金");
            child1.setNum(idGen.getNum());
            // 押金还款人：收款户名|归还押金单位或个人：收款账号
            child1.setCheckLoanName(getPropertyValue(child1.getAdaptApplyData(), "押金还款人"));
            child1.setCheckLoanAccount(getPropertyValue(child1.getAdaptApplyData(), "归还押金单位或个人"));
            child1.setPayAmount(null);
            child1.setCheckAmount(mainReportRow.getPayAmount());
            mainReportRow.setCheckAmount(null);
            child1.setAdaptApplyData(null);
            cleanExternalData(child1);
            children.add(child1);

        } else if (templateType.equals(FlowTemplateTypeEnum.FEE_LOAN_TRANSFER_APPLY.getValue())) {
            // 借款转移申请流程
            buildTransferApplyChildren(mainReportRow, children);
        } else if (templateType.equals(FlowTemplateTypeEnum.FEE_APPLY_FOR_PROPERTY.getValue())) {
            // 物业费申请
            buildPropertyApplyChildren(mainReportRow, children);
        } else if (templateType.equals(FlowTemplateTypeEnum.FEE_APPLY_FOR_FIXED_ASSETS.getValue())) {
            // 固定资产采购申请流程
            buildFixedAssetsApplyChildren(mainReportRow, children);
        }  else if (templateType.equals(FlowTemplateTypeEnum.FEE_APPLY_FOR_TEACHER.getValue())
                    || templateType.equals(FlowTemplateTypeEnum.FEE_APPLY_FOR_TRAVEL.getValue())){
            // 讲师费申请流程
            // 差旅基本一样，只是少了自定义明细 -- 费用明细
            buildTeacherApplyChildren(mainReportRow, children);
        } else if (templateType.equals(FlowTemplateTypeEnum.FEE_APPLY_FOR_MARKET.getValue())
                    || templateType.equals(FlowTemplateTypeEnum.FEE_APPLY_FOR_RESEARCH.getValue())
                    || templateType.equals(FlowTemplateTypeEnum.FEE_APPLY_FOR_MANAGEMENT.getValue())
                    || templateType.equals(FlowTemplateTypeEnum.FEE_APPLY_FOR_OPEN_CLASS.getValue())) {
            // 通用流程费用总表构建
            buildCommonApplyChildren(mainReportRow, children);

        }
        return children;
    }

    /**
     * Used for both teacher-fee and travel templates. It adds one row per table detail, then a VAT
     * row, a payable-tax row and a loan write-off row, in that order. The main row's pay amount
     * moves to checkAmount first, so the loan row, which only sets checkAmount, ends with no pay
     * amount.
     */
    private void buildTeacherApplyChildren(ApprovalReportResp mainReportRow, List<ApprovalReportResp> children) {
        // 费用明细
        mainReportRow.setCheckAmount(mainReportRow.getPayAmount());
        mainReportRow.setPayAmount(null);
        // 发票公司
        String voiceCompany = getPropertyValue(mainReportRow.getAdaptApplyData(), "发票公司");
        // The detail table is the first Table control in the form; with no table, no detail rows
        // are added, but the three trailing rows are still produced.
        List<List<ApprovalApplyData>> subDetailDataList= getTableData(mainReportRow.getAdaptApplyData());
        if (CollectionUtils.isNotEmpty(subDetailDataList)) {
            subDetailDataList.forEach(item -> {
                // Each detail's pay amount is its amount net of VAT from calcTeacherDetailAmount.
                // A teacher template takes department and project from the class branch and class
                // project fields, and travel takes them from the expense department and project
                // fields.
                ApprovalReportResp detailChild = SerializationUtils.clone(mainReportRow);
                // 费用明细
                String projectDetailName = getPropertyValue(item, "费用明细");
                //设置费用类型
                detailChild.setFeeTypeName(projectDetailName);
                // 生成详情num
                detailChild.setNum(idGen.getNum());
                detailChild.setAdaptApplyData(null);
                // 金额（元） - 专用发票增值税税额(元) = 本汇款单中明细填写的费用
                detailChild.setPayAmount(calcTeacherDetailAmount(item, voiceCompany));
                if (mainReportRow.getTemplateType().equals(FlowTemplateTypeEnum.FEE_APPLY_FOR_TEACHER.getValue())) {
                    detailChild.setNodeStr(getPropertyValue(item, "所授课分校"));
                    detailChild.setProjectStr(getPropertyValue(item, "所授课项目"));
                } else {
                    detailChild.setNodeStr(getPropertyValue(item, "费用归属部门"));
                    detailChild.setProjectStr(getPropertyValue(item, "费用归属项目"));
                }
                detailChild.setCheckAmount(null);
                cleanExternalData(detailChild);
                children.add(detailChild);

            });
        }
        // 应交增值税费
        ApprovalReportResp vatAmountChild  = SerializationUtils.clone(mainReportRow);
        // VAT row: the sum, over transport details invoiced to HEAD_QUARTER_NAME, of gross amount
        // minus net amount. Its invoice count is the total of 发票张数 over all detail rows.
        vatAmountChild.setFeeTypeName("应交增值税费");
        // 交通类费用明细按发票公司换算出的增值税
        vatAmountChild.setPayAmount(calcTeacherVatAmount(vatAmountChild.getAdaptApplyData(), voiceCompany));
        vatAmountChild.setCheckAmount(null);
        vatAmountChild.setInvoiceCount(calcInvoiceCount(vatAmountChild.getAdaptApplyData()));
        cleanExternalData(vatAmountChild);
        children.add(vatAmountChild);
        // 应交税费
        ApprovalReportResp taxPayableAmountChild  = SerializationUtils.clone(mainReportRow);
        // Payable-tax row: the sum of the special-invoice VAT field over every detail the VAT row
        // does not cover, so each detail's tax lands in exactly one of the two rows.
        taxPayableAmountChild.setFeeTypeName("应交税费");
        // 其余费用明细的专用发票增值税税额之和
        taxPayableAmountChild.setPayAmount(calcTeacherApplyPayableTaxAmount(taxPayableAmountChild.getAdaptApplyData(), voiceCompany));
        taxPayableAmountChild.setCheckAmount(null);
        taxPayableAmountChild.setInvoiceCount(null);
        cleanExternalData(taxPayableAmountChild);
        children.add(taxPayableAmountChild);
        // 借款
        ApprovalReportResp loanAmountChild  = SerializationUtils.clone(mainReportRow);
        // Loan write-off row: the written-off loan amount becomes checkAmount, or zero when the
        // field is empty. It is not rescaled here, so it keeps the scale typed into the form.
        loanAmountChild.setFeeTypeName("借款");
        // 核销借款人：核销借款收款账户
        loanAmountChild.setCheckLoanName(getPropertyValue(loanAmountChild.getAdaptApplyData(), "核销借款人"));
        loanAmountChild.setCheckLoanAccount(getPropertyValue(loanAmountChild.getAdaptApplyData(), "核销借款收款账户"));
        // 核销借款金额
        String loanAmount = getPropertyValue(loanAmountChild.getAdaptApplyData(), "核销借款金额");
        BigDecimal loanAmountValue = new BigDecimal(0);
        if (StringUtils.isNotEmpty(loanAmount)) {
            loanAmountValue = new BigDecimal(loanAmount);;
        }
        loanAmountChild.setCheckAmount(loanAmountValue);
        cleanExternalData(loanAmountChild);
        children.add(loanAmountChild);
    }

    /**
     * Property-fee apply. It produces a loan write-off row, then for each table detail a
     * net-amount row, a VAT row and two rows per amortization month: a check line under the detail
     * name and a pay line under the mapped fee type. These children get no new num from idGen, so
     * they share the main row's num.
     */
    private void buildPropertyApplyChildren(ApprovalReportResp mainReportRow, List<ApprovalReportResp> children) {
        List<List<ApprovalApplyData>> subDetailDataList= getTableData(mainReportRow.getAdaptApplyData());
        // 借款
        ApprovalReportResp child3  = SerializationUtils.clone(mainReportRow);
        // Every clone in this method is taken while the main row still holds its original amounts;
        // the main row is only swapped at the end.
        child3.setFeeTypeName("借款");
        child3.setPayAmount(null);
        // An empty 核销借款金额 leaves the clone's checkAmount as it was copied from the main row.
        String checkAmountStr = getPropertyValue(mainReportRow.getAdaptApplyData(), "核销借款金额");
        if (StringUtils.isNotEmpty(checkAmountStr)) {
            child3.setCheckAmount(new BigDecimal(checkAmountStr));
        }
        child3.setCheckLoanName(getPropertyValue(mainReportRow.getAdaptApplyData(), "核销借款人"));
        child3.setCheckLoanAccount(getPropertyValue(mainReportRow.getAdaptApplyData(), "核销借款收款账户"));
        children.add(child3);
        // With no table control, getTableData returns an empty list and only the loan row is
        // added.
        for (int i = 0; i < subDetailDataList.size(); i++) {
            List<ApprovalApplyData> item = subDetailDataList.get(i);
            // 费用明细
            String detailName = getPropertyValue(item, "费用明细");
            // 金额（元） - 专用发票增值税税额(元)
            BigDecimal amount1 = new BigDecimal(getPropertyValue(item, "金额（元）")).subtract(parseTaxAmount(getPropertyValue(item, "专用发票增值税税额(元)"))).setScale(2, RoundingMode.HALF_UP);
            // amount1 is the detail amount net of its special-invoice VAT, rounded to two places,
            // so 1060.00 with tax 60.00 gives 1000.00. An empty tax counts as zero, but the amount
            // field must hold a number, because an empty value makes the BigDecimal constructor
            // throw.
            ApprovalReportResp child1 = SerializationUtils.clone(mainReportRow);
            // 本汇款单中费用明细填写的费用 （费用类型，费用明细）
            child1.setFeeTypeName(detailName);
            child1.setNodeStr(getPropertyValue(item, "费用归属部门"));
            child1.setPayAmount(amount1);
            child1.setCheckAmount(null);
            children.add(child1);
            // 专用发票增值税（应交税费）
            ApprovalReportResp child2  = SerializationUtils.clone(mainReportRow);
            child2.setFeeTypeName("应交税费");
            // 专用发票增值税税额(元)
            child2.setPayAmount(parseTaxAmount(getPropertyValue(item, "专用发票增值税税额(元)")).setScale(2, RoundingMode.HALF_UP));
            child2.setCheckAmount(null);
            children.add(child2);
            // 开始摊销日期
            String startAmortizeDateStr = getPropertyValue(item, "开始摊销日期");
            // The start date and month count come straight from the detail row. A missing or
            // non-numeric 摊销月份 makes Integer.valueOf throw, and zero months gives no dates, which
            // makes calculateAmortizedAmounts throw IllegalArgumentException.
            Date startAmortizeDate = DateUtil.convertDate(startAmortizeDateStr);
            // 摊销月份
            Integer amortizeMonth = Integer.valueOf(getPropertyValue(item, "摊销月份"));
            // 计算每月摊销日期
            List<Date> amortizeDateList = getAmortizationMonths(startAmortizeDate, amortizeMonth);
            // Spreads amount1 into one amount per month, so 1000.00 over 3 months gives 333.33,
            // 333.33 and 333.34, and the parts sum back exactly to amount1.
            List<BigDecimal> amount3List = calculateAmortizedAmounts(amount1, amortizeDateList.size());
            log.info("amount3List {}, amount1:{}", amount3List, amount1);
            for (int index = 0; index < amortizeDateList.size(); index++) {
                Date createTime = amortizeDateList.get(index);
                // 摊销日期小于发票公司认款的日期则采用发票公司认款日期
                if (createTime.before(mainReportRow.getPayTime())) {
                    createTime = mainReportRow.getPayTime();
                }
                ApprovalReportResp secondChild1  = SerializationUtils.clone(mainReportRow);
                secondChild1.setFeeTypeName(detailName);
                secondChild1.setPayTime(createTime);
                secondChild1.setNodeStr(getPropertyValue(item, "费用归属部门"));
                secondChild1.setPayAmount(null);
                secondChild1.setCheckAmount(amount3List.get(index));
                children.add(secondChild1);
                // 按费用明细映射摊销费用类型：一年内物业, 一年内房租,房租合同一年以上装修费,房租合同一年以内装修费,一年以上物业,一年以上房租
                ApprovalReportResp secondChild2  = SerializationUtils.clone(mainReportRow);
                // A detail name missing from AMORTIZE_MAP gives a null fee type on this pay line.
                secondChild2.setFeeTypeName(AMORTIZE_MAP.get(detailName));
                secondChild2.setPayTime(createTime);
                secondChild2.setPayAmount(amount3List.get(index));
                secondChild2.setNodeStr(getPropertyValue(item, "费用归属部门"));
                secondChild2.setProjectStr(getPropertyValue(item, "费用归属项目"));
                secondChild2.setCheckAmount(null);
                children.add(secondChild2);
            }
        }
        // The swap comes last, so every clone above carried the original payAmount; the main row
        // ends with checkAmount equal to that amount and no payAmount.
        mainReportRow.setCheckAmount(mainReportRow.getPayAmount());
        mainReportRow.setPayAmount(null);
    }

    /**
     * Fixed-asset purchase: the row layout matches the property builder, but each detail also
     * records the asset name and quantity. The monthly rows are depreciation: a 累计折旧 check line
     * and a 折旧费 pay line, with the month count looked up in FIXED_ASSETS_DEPRECIATION_MONTH_MAP by
     * detail name.
     */
    private void buildFixedAssetsApplyChildren(ApprovalReportResp mainReportRow, List<ApprovalReportResp> children) {
        List<List<ApprovalApplyData>> subDetailDataList= getTableData(mainReportRow.getAdaptApplyData());
        // 借款
        ApprovalReportResp child3  = SerializationUtils.clone(mainReportRow);
        child3.setFeeTypeName("借款");
        child3.setPayAmount(null);
        String checkAmountStr = getPropertyValue(mainReportRow.getAdaptApplyData(), "核销借款金额");
        if (StringUtils.isNotEmpty(checkAmountStr)) {
            child3.setCheckAmount(new BigDecimal(checkAmountStr));
        }
        child3.setCheckLoanName(getPropertyValue(mainReportRow.getAdaptApplyData(), "核销借款人"));
        child3.setCheckLoanAccount(getPropertyValue(mainReportRow.getAdaptApplyData(), "核销借款收款账户"));
        children.add(child3);
        for (int i = 0; i < subDetailDataList.size(); i++) {
            List<ApprovalApplyData> item = subDetailDataList.get(i);
            // 费用明细
            String detailName = getPropertyValue(item, "费用明细");
            // 金额（元） - 专用发票增值税税额(元)
            BigDecimal amount1 = new BigDecimal(getPropertyValue(item, "金额（元）")).subtract(parseTaxAmount(getPropertyValue(item, "专用发票增值税税额(元)"))).setScale(2, RoundingMode.HALF_UP);
            // The net amount is computed as in the property builder. 采购数量 must be an integer
            // string or Integer.valueOf throws, and it is parsed again for every monthly row.
            ApprovalReportResp child1 = SerializationUtils.clone(mainReportRow);
            // 本汇款单中费用明细填写的费用 （费用类型，费用明细）
            child1.setFeeTypeName(detailName);
            child1.setNodeStr(getPropertyValue(item, "费用归属部门"));
            child1.setProjectStr(getPropertyValue(item, "费用归属项目"));
            // 固定资产名称|采购数量
            child1.setResearchName(getPropertyValue(item, "固定资产名称"));
            child1.setInvoiceCount(Integer.valueOf(getPropertyValue(item, "采购数量")));
            child1.setPayAmount(amount1);
            child1.setCheckAmount(null);
            children.add(child1);
            // 专用发票增值税（应交税费）
            ApprovalReportResp child2  = SerializationUtils.clone(mainReportRow);
            child2.setFeeTypeName("应交税费");
            // 专用发票增值税税额(元)
            child2.setPayAmount(parseTaxAmount(getPropertyValue(item, "专用发票增值税税额(元)")).setScale(2, RoundingMode.HALF_UP));
            child2.setCheckAmount(null);
            children.add(child2);
            // 开始摊销日期（实际采购日+1个月）
            String startAmortizeDateStr = getPropertyValue(item, "实际采购日期");
            // Depreciation starts one month after the actual purchase date. Calendar clamps to the
            // last day of a shorter month, so a purchase late in a long month can start on an
            // earlier day of the next month.
            Date startAmortizeDate = DateUtil.convertDate(startAmortizeDateStr);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startAmortizeDate);
            calendar.add(Calendar.MONTH, 1);
            startAmortizeDate = calendar.getTime();
            // 折旧月数
            Integer amortizeMonth = FIXED_ASSETS_DEPRECIATION_MONTH_MAP.get(detailName);
            // Any detail name other than the configured three throws here, and nothing in
            // calcReportList catches it, so the whole page fails.
            if (amortizeMonth == null) {
                throw new RuntimeException("固定资产费用明细"+detailName+"没有配置折旧月数");
            }
            // 计算每月摊销日期
            List<Date> amortizeDateList = getAmortizationMonths(startAmortizeDate, amortizeMonth);
            // An 电子设备 row with net 3600.00 gives 36 rows of 100.00. With net 1000.00 it gives 35
            // rows of 27.77 and a last row of 28.05.
            List<BigDecimal> amount3List = calculateAmortizedAmounts(amount1, amortizeDateList.size());
            log.info("amount3List {}, amount1:{}", amount3List, amount1);
            for (int index = 0; index < amortizeDateList.size(); index++) {
                Date createTime = amortizeDateList.get(index);
                // 摊销日期小于发票公司认款的日期则采用发票公司认款日期
                if (createTime.before(mainReportRow.getPayTime())) {
                    createTime = mainReportRow.getPayTime();
                }
                ApprovalReportResp secondChild1  = SerializationUtils.clone(mainReportRow);
                // The accumulated-depreciation line carries the monthly amount as checkAmount, and
                // the depreciation-expense line below carries the same amount as payAmount.
                secondChild1.setFeeTypeName("累计折旧"+detailName);
                secondChild1.setPayTime(createTime);
                secondChild1.setNodeStr(getPropertyValue(item, "费用归属部门"));
                secondChild1.setProjectStr(getPropertyValue(item, "费用归属项目"));
                secondChild1.setResearchName(getPropertyValue(item, "固定资产名称"));
                secondChild1.setInvoiceCount(Integer.valueOf(getPropertyValue(item, "采购数量")));
                secondChild1.setPayAmount(null);
                secondChild1.setCheckAmount(amount3List.get(index));
                children.add(secondChild1);
                // 折旧费
                ApprovalReportResp secondChild2  = SerializationUtils.clone(mainReportRow);
                secondChild2.setFeeTypeName("折旧费");
                secondChild2.setPayTime(createTime);
                secondChild2.setPayAmount(amount3List.get(index));
                secondChild2.setNodeStr(getPropertyValue(item, "费用归属部门"));
                secondChild2.setProjectStr(getPropertyValue(item, "费用归属项目"));
                secondChild2.setCheckAmount(null);
                children.add(secondChild2);
            }
        }
        // As in the property builder, the swap runs only after every clone was taken from the
        // unchanged main row.
        mainReportRow.setCheckAmount(mainReportRow.getPayAmount());
        mainReportRow.setPayAmount(null);
    }

    /**
     * Loan/deposit transfer: reads 转移类型 and builds four rows: a check line against the source
     * party, an internal-transfer line, a pay line for the destination party and a closing
     * internal-transfer line. The main row keeps its payAmount and gets checkAmount equal to it
     * before any clone. buildApproveReportList does not store it, and an unknown or empty type
     * adds no children.
     */
    private void buildTransferApplyChildren(ApprovalReportResp mainReportRow, List<ApprovalReportResp> children) {
        mainReportRow.setCheckAmount(mainReportRow.getPayAmount());
        // 转移类型 借款间转移 | 借款转移给押金 | 押金间转移 | 押金转移给借款
        String transferType = getPropertyValue(mainReportRow.getAdaptApplyData(), "转移类型");
        // Loan to loan: rows 1 and 2 sit under the source invoice company and rows 3 and 4 under
        // the destination loan company, and each internal-transfer row names the other company as
        // nodeStr. A transfer of 800 gives check 800, pay 800, pay 800 and check 800 across the
        // four rows, since the clones inherit both amounts.
        if (transferType.equals("借款间转移")) {
            ApprovalReportResp child1 = SerializationUtils.clone(mainReportRow);
            child1.setFeeTypeName("借款");
            child1.setPayCompany(getPropertyValue(mainReportRow.getAdaptApplyData(), "发票公司"));
            child1.setNum(idGen.getNum());
            child1.setCheckLoanName(getPropertyValue(mainReportRow.getAdaptApplyData(), "借款人"));
            child1.setCheckLoanAccount(getPropertyValue(mainReportRow.getAdaptApplyData(), "借款收款账户"));
            child1.setCheckAmount(mainReportRow.getPayAmount());
            child1.setPayAmount(null);
            cleanExternalData(child1);
            children.add(child1);
            ApprovalReportResp child2 = SerializationUtils.clone(mainReportRow);
            child2.setFeeTypeName("内部往来");
            child2.setPayCompany(getPropertyValue(mainReportRow.getAdaptApplyData(), "发票公司"));
            child2.setCheckAmount(null);
            child2.setNum(idGen.getNum());
            child2.setNodeStr(getPropertyValue(mainReportRow.getAdaptApplyData(), "转移后借款公司"));
            cleanExternalData(child2);
            children.add(child2);
            ApprovalReportResp child3 = SerializationUtils.clone(mainReportRow);
            child3.setFeeTypeName("借款");
            child3.setPayAmount(mainReportRow.getPayAmount());
            child3.setCheckAmount(null);
            child3.setNum(idGen.getNum());
            child3.setPayCompany(getPropertyValue(mainReportRow.getAdaptApplyData(), "转移后借款公司"));
            child3.setCheckLoanName(getPropertyValue(mainReportRow.getAdaptApplyData(), "转移后借款人"));
            child3.setCheckLoanAccount(getPropertyValue(mainReportRow.getAdaptApplyData(), "转移后收款账户"));
            cleanExternalData(child3);
            children.add(child3);
            ApprovalReportResp child4 = SerializationUtils.clone(mainReportRow);
            child4.setFeeTypeName("内部往来");
            child4.setPayCompany(getPropertyValue(mainReportRow.getAdaptApplyData(), "转移后借款公司"));
            child4.setNum(idGen.getNum());
            child4.setNodeStr(getPropertyValue(mainReportRow.getAdaptApplyData(), "发票公司"));
            child4.setCheckAmount(child4.getPayAmount());
            child4.setPayAmount(null);
            cleanExternalData(child4);
            children.add(child4);
        } else if (transferType.equals("借款转移给押金")){
            // Loan to deposit uses the same four-line pattern, taking the destination side from
            // the deposit invoice company, deposit holder and deposit recipient fields.
            ApprovalReportResp child1 = SerializationUtils.clone(mainReportRow);
            child1.setFeeTypeName("借款");
            child1.setPayCompany(getPropertyValue(mainReportRow.getAdaptApplyData(), "发票公司"));
            child1.setNum(idGen.getNum());
            child1.setCheckLoanName(getPropertyValue(mainReportRow.getAdaptApplyData(), "借款人"));
            child1.setCheckLoanAccount(getPropertyValue(mainReportRow.getAdaptApplyData(), "借款收款账户"));
            child1.setCheckAmount(mainReportRow.getPayAmount());
            child1.setPayAmount(null);
            cleanExternalData(child1);
            children.add(child1);
            // 内部往来
            ApprovalReportResp child2 = SerializationUtils.clone(mainReportRow);
            child2.setFeeTypeName("内部往来");
            child2.setCheckAmount(null);
            child2.setPayCompany(getPropertyValue(mainReportRow.getAdaptApplyData(), "发票公司"));
            child2.setNum(idGen.getNum());
            child2.setPayAmount(mainReportRow.getPayAmount());
            child2.setNodeStr(getPropertyValue(mainReportRow.getAdaptApplyData(), "转移后押金发票公司"));
            cleanExternalData(child2);
            children.add(child2);
            // 押金
            ApprovalReportResp child3 = SerializationUtils.clone(mainReportRow);
            child3.setFeeTypeName("押金");
            child3.setPayAmount(mainReportRow.getPayAmount());
            child3.setCheckAmount(null);
            child3.setPayCompany(getPropertyValue(mainReportRow.getAdaptApplyData(), "转移后押金发票公司"));
            child3.setNum(idGen.getNum());
            child3.setCheckLoanName(getPropertyValue(mainReportRow.getAdaptApplyData(), "转移后押金负责人"));
            child3.setCheckLoanAccount(getPropertyValue(mainReportRow.getAdaptApplyData(), "转移后收取押金的商户或个人"));
            cleanExternalData(child3);
            children.add(child3);
            ApprovalReportResp child4 = SerializationUtils.clone(mainReportRow);
            child4.setFeeTypeName("内部往来");
            child4.setNum(idGen.getNum());
            child4.setPayCompany(getPropertyValue(mainReportRow.getAdaptApplyData(), "转移后押金发票公司"));
            child4.setNodeStr(getPropertyValue(mainReportRow.getAdaptApplyData(), "发票公司"));
            child4.setCheckAmount(mainReportRow.getPayAmount());
            child4.setPayAmount(null);
            cleanExternalData(child4);
            children.add(child4);

        } else if (transferType.equals("押金间转移")){
            // Deposit to deposit: the source rows use the deposit holder and recipient from before
            // the transfer and the destination rows those from after it. The internal-transfer
            // lines keep the main pay amount as in the loan-to-loan case.
            ApprovalReportResp child1 = SerializationUtils.clone(mainReportRow);
            // 还原主项金额（发票公司）
            child1.setPayCompany(getPropertyValue(mainReportRow.getAdaptApplyData(), "发票公司"));
            child1.setFeeTypeName("押金");
            child1.setCheckLoanName(getPropertyValue(mainReportRow.getAdaptApplyData(), "转移前押金负责人"));
            child1.setCheckLoanAccount(getPropertyValue(mainReportRow.getAdaptApplyData(), "转移前收取押金的商户或个人"));
            child1.setCheckAmount(mainReportRow.getPayAmount());
            child1.setPayAmount(null);
            child1.setNum(idGen.getNum());
            cleanExternalData(child1);
            children.add(child1);
            ApprovalReportResp child2 = SerializationUtils.clone(mainReportRow);
            child2.setPayCompany(getPropertyValue(mainReportRow.getAdaptApplyData(), "发票公司"));
            child2.setFeeTypeName("内部往来");
            child2.setCheckAmount(null);
            child2.setNum(idGen.getNum());
            child2.setNodeStr(getPropertyValue(mainReportRow.getAdaptApplyData(), "转移后押金发票公司"));
            cleanExternalData(child2);
            children.add(child2);

            ApprovalReportResp child3 = SerializationUtils.clone(mainReportRow);
            child3.setPayCompany(getPropertyValue(mainReportRow.getAdaptApplyData(), "转移后押金发票公司"));
            child3.setFeeTypeName("押金");
            child3.setPayAmount(mainReportRow.getPayAmount());
            child3.setCheckAmount(null);
            child3.setNum(idGen.getNum());
            child3.setCheckLoanName(getPropertyValue(mainReportRow.getAdaptApplyData(), "转移后押金负责人"));
            child3.setCheckLoanAccount(getPropertyValue(mainReportRow.getAdaptApplyData(), "转移后收取押金的商户或个人"));
            cleanExternalData(child3);
            children.add(child3);
            ApprovalReportResp child4 = SerializationUtils.clone(mainReportRow);
            child4.setFeeTypeName("内部往来");
            child4.setPayCompany(getPropertyValue(mainReportRow.getAdaptApplyData(), "转移后押金发票公司"));
            child4.setNum(idGen.getNum());
            child4.setNodeStr(getPropertyValue(mainReportRow.getAdaptApplyData(), "发票公司"));
            child4.setCheckAmount(child4.getPayAmount());
            child4.setPayAmount(null);
            cleanExternalData(child4);
            children.add(child4);

        } else if (transferType.equals("押金转移给借款")) {
            // Deposit to loan: the source side comes from the pre-transfer deposit fields and the
            // destination side from the post-transfer loan company, borrower and account.
            ApprovalReportResp child1 = SerializationUtils.clone(mainReportRow);
            child1.setFeeTypeName("押金");
            // 还原主项金额（发票公司）
            child1.setPayCompany(getPropertyValue(mainReportRow.getAdaptApplyData(), "发票公司"));
            child1.setNum(idGen.getNum());
            child1.setCheckLoanName(getPropertyValue(mainReportRow.getAdaptApplyData(), "转移前押金负责人"));
            child1.setCheckLoanAccount(getPropertyValue(mainReportRow.getAdaptApplyData(), "转移前收取押金的商户或个人"));
            child1.setCheckAmount(mainReportRow.getPayAmount());
            child1.setPayAmount(null);
            cleanExternalData(child1);
            children.add(child1);
            ApprovalReportResp child2 = SerializationUtils.clone(mainReportRow);
            child2.setFeeTypeName("内部往来");
            child2.setNum(idGen.getNum());
            child2.setCheckAmount(null);
            child2.setNodeStr(getPropertyValue(mainReportRow.getAdaptApplyData(), "转移后借款公司"));
            child2.setPayCompany(getPropertyValue(mainReportRow.getAdaptApplyData(), "发票公司"));
            cleanExternalData(child2);
            children.add(child2);
            ApprovalReportResp child3 = SerializationUtils.clone(mainReportRow);
            child3.setFeeTypeName("借款");
            child3.setNum(idGen.getNum());
            child3.setCheckAmount(null);
            child3.setPayCompany(getPropertyValue(mainReportRow.getAdaptApplyData(), "转移后借款公司"));
            child3.setPayAmount(mainReportRow.getPayAmount());
            child3.setCheckLoanName(getPropertyValue(mainReportRow.getAdaptApplyData(), "转移后借款人"));
            child3.setCheckLoanAccount(getPropertyValue(mainReportRow.getAdaptApplyData(), "转移后收款账户"));
            cleanExternalData(child3);
            children.add(child3);
            ApprovalReportResp child4 = SerializationUtils.clone(mainReportRow);
            child4.setFeeTypeName("内部往来");
            child4.setNum(idGen.getNum());
            child4.setPayCompany(getPropertyValue(mainReportRow.getAdaptApplyData(), "转移后借款公司"));
            child4.setNodeStr(getPropertyValue(mainReportRow.getAdaptApplyData(), "发票公司"));
            child4.setCheckAmount(child4.getPayAmount());
            child4.setPayAmount(null);
            cleanExternalData(child4);
            children.add(child4);
        }
    }

    private void buildTravelApplyChildren(ApprovalReportResp mainReportRow, List<ApprovalReportResp> children) {
        // 费用明细
        mainReportRow.setCheckAmount(mainReportRow.getPayAmount());
        mainReportRow.setPayAmount(null);
        List<List<ApprovalApplyData>> subDetailDataList= getTableData(mainReportRow.getAdaptApplyData());
        if (CollectionUtils.isNotEmpty(subDetailDataList)) {
            subDetailDataList.forEach(item -> {
                ApprovalReportResp detailChild = SerializationUtils.clone(mainReportRow);
                // 费用明细
                String projectDetailName = getPropertyValue(item, "费用明细");
                //设置费用类型
                detailChild.setFeeTypeName(projectDetailName);
                // 生成详情num
                detailChild.setNum(idGen.getNum());
                detailChild.setAdaptApplyData(null);
                // 金额（元） - 专用发票增值税税额(元) = 本汇款单中明细填写的费用
                detailChild.setPayAmount(new BigDecimal(getPropertyValue(item, "金额（元）")).subtract(new BigDecimal(getPropertyValue(item, "专用发票增值税税额(元)"))).setScale(2, RoundingMode.HALF_UP));
                detailChild.setNodeStr(getPropertyValue(item, "费用归属部门"));
                detailChild.setProjectStr(getPropertyValue(item, "费用归属项目"));
                detailChild.setCheckAmount(null);
                cleanExternalData(detailChild);
                children.add(detailChild);
            });
        }
    }

    /**
     * Shared builder for the market, research, management and open-class templates. It adds one
     * row per table detail with its amount net of VAT, then a payable-tax row summing the
     * special-invoice VAT of all details, then a loan write-off row. The main row's pay amount
     * moves to checkAmount first, so the trailing clones start from that state.
     */
    private void buildCommonApplyChildren(ApprovalReportResp mainReportRow, List<ApprovalReportResp> children) {
        // 费用明细
        mainReportRow.setCheckAmount(mainReportRow.getPayAmount());
        mainReportRow.setPayAmount(null);
        List<List<ApprovalApplyData>> subDetailDataList= getTableData(mainReportRow.getAdaptApplyData());
        if (CollectionUtils.isNotEmpty(subDetailDataList)) {
            subDetailDataList.forEach(item -> {
                ApprovalReportResp detailChild = SerializationUtils.clone(mainReportRow);
                // 费用明细
                String projectDetailName = getPropertyValue(item, "费用明细");
                //设置费用类型
                detailChild.setFeeTypeName(projectDetailName);
                // 生成详情num
                detailChild.setNum(idGen.getNum());
                detailChild.setAdaptApplyData(null);
                // Unlike the property builder, empty amount or tax fields count as zero here, so a
                // detail without amounts yields 0.00 rather than an exception. For example, 530.00
                // with tax 30.00 gives 500.00.
                String itemAmount = getPropertyValue(item, "金额（元）");
                String itemAmountTax = getPropertyValue(item, "专用发票增值税税额(元)");
                BigDecimal itemAmountValue = new BigDecimal(0);
                BigDecimal itemAmountTaxValue = new BigDecimal(0);
                if (StringUtils.isNotEmpty(itemAmount)) {
                    itemAmountValue = new BigDecimal(itemAmount);;
                }
                if (StringUtils.isNotEmpty(itemAmountTax)) {
                    itemAmountTaxValue = new BigDecimal(itemAmountTax);
                }
                detailChild.setPayAmount(itemAmountValue.subtract(itemAmountTaxValue).setScale(2, RoundingMode.HALF_UP));
                detailChild.setNodeStr(getPropertyValue(item, "费用归属部门"));
                detailChild.setProjectStr(getPropertyValue(item, "费用归属项目"));
                // Only research templates record the research project, and only when the detail
                // fills it in.
                if (mainReportRow.getTemplateType().equals(FlowTemplateTypeEnum.FEE_APPLY_FOR_RESEARCH.getValue())) {
                    // 研发报销需要记录研发项目名称
                    String researchPorject = getPropertyValue(item, "研发项目");
                    if (StringUtils.isNotEmpty(researchPorject)) {
                        detailChild.setResearchName(researchPorject);
                    }
                }
                // For a management template, a detail named 押金 also carries the main form's loan
                // write-off name and account.
                if (mainReportRow.getTemplateType().equals(FlowTemplateTypeEnum.FEE_APPLY_FOR_MANAGEMENT.getValue())) {
                    if (projectDetailName.equals("押金")) {
                        // 核销借款人：核销借款收款账户
                        detailChild.setCheckLoanName(getPropertyValue(mainReportRow.getAdaptApplyData(), "核销借款人"));
                        detailChild.setCheckLoanAccount(getPropertyValue(mainReportRow.getAdaptApplyData(), "核销借款收款账户"));
                    }
                }
                detailChild.setCheckAmount(null);
                cleanExternalData(detailChild);
                children.add(detailChild);
            });
        }
        // 应交税费
        ApprovalReportResp taxPayableAmountChild  = SerializationUtils.clone(mainReportRow);
        // The tax total is summed as a float by calcInvoiceTaxAmount, then made into a BigDecimal
        // rounded to two places HALF_UP. The invoice count is the sum of 发票张数 over the details.
        taxPayableAmountChild.setFeeTypeName("应交税费");
        // 专用发票税额
        taxPayableAmountChild.setPayAmount(new BigDecimal(calcInvoiceTaxAmount(taxPayableAmountChild.getAdaptApplyData()).floatValue()).setScale(2, RoundingMode.HALF_UP));
        taxPayableAmountChild.setCheckAmount(null);
        taxPayableAmountChild.setInvoiceCount(calcInvoiceCount(taxPayableAmountChild.getAdaptApplyData()));
        children.add(taxPayableAmountChild);
        // Clearing children after the add still affects the stored row, because the list holds the
        // same object reference.
        taxPayableAmountChild.setChildren(null);
        // 借款
        ApprovalReportResp loanAmountChild  = SerializationUtils.clone(mainReportRow);
        loanAmountChild.setFeeTypeName("借款");
        // 核销借款人：核销借款收款账户
        loanAmountChild.setCheckLoanName(getPropertyValue(loanAmountChild.getAdaptApplyData(), "核销借款人"));
        loanAmountChild.setCheckLoanAccount(getPropertyValue(loanAmountChild.getAdaptApplyData(), "核销借款收款账户"));
        // 核销借款金额
        String loanAmount = getPropertyValue(loanAmountChild.getAdaptApplyData(), "核销借款金额");
        BigDecimal loanAmountValue = new BigDecimal(0);
        if (StringUtils.isNotEmpty(loanAmount)) {
            loanAmountValue = new BigDecimal(loanAmount);;
        }
        // Unlike the teacher builder, the write-off amount is rescaled to two places here, so 100
        // becomes 100.00.
        loanAmountChild.setCheckAmount(loanAmountValue.setScale(2, RoundingMode.HALF_UP));
        cleanExternalData(loanAmountChild);
        children.add(loanAmountChild);
        loanAmountChild.setChildren(null);
    }

    /**
     * 每项费用明细中专用发票增值税需要换算
     * @param adaptApplyData
     * @return 专用发票增值税 = 专用发票增值税金额(元) /（百分值 +1）
     */
    private BigDecimal calcTeacherDetailAmount(List<ApprovalApplyData> adaptApplyData, String invoiceCompany) {
        // Net amount of one detail row. For the two transport detail names invoiced to
        // HEAD_QUARTER_NAME, the tax-inclusive amount is divided by 1.09 (air/rail) or 1.03
        // (road/water) to two places HALF_UP, so 109.00 or 103.00 each give 100.00. Otherwise it
        // is the amount minus the entered special-invoice VAT, with empty fields counting as zero.
        // An empty row list returns zero.
        BigDecimal result = new BigDecimal(0);
        if (CollectionUtils.isEmpty(adaptApplyData)) {
            return result;
        }
        String wayValue = getPropertyValue(adaptApplyData, "费用明细");
        String amount = getPropertyValue(adaptApplyData, "金额（元）");
        BigDecimal amountValue = new BigDecimal(0);
        if (StringUtils.isNotEmpty(amount)) {
            amountValue = new BigDecimal(amount);;
        }
        if (wayValue.equals("交通-飞机、火车") && invoiceCompany.equals(HEAD_QUARTER_NAME)) {
            BigDecimal divisor = new BigDecimal("1.09");
            BigDecimal itemResolveAmount = amountValue.divide(divisor, 2, RoundingMode.HALF_UP);
            result = result.add(itemResolveAmount);
        } else if (wayValue.equals("交通-汽车、轮船") && invoiceCompany.equals(HEAD_QUARTER_NAME)) {
            BigDecimal divisor = new BigDecimal("1.03");
            BigDecimal itemResolveAmount = amountValue.divide(divisor, 2, RoundingMode.HALF_UP);
            result = result.add(itemResolveAmount);
        } else {
            // 其他
            String tax = getPropertyValue(adaptApplyData, "专用发票增值税税额(元)");
            BigDecimal taxValue = new BigDecimal(0);
            if (StringUtils.isNotEmpty(tax)) {
                taxValue = new BigDecimal(tax);;
            }
            result = amountValue.subtract(taxValue);
        }
        return result.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * 讲师费申请 - 应缴增值税费
     * @param adaptApplyData
     * @return
     */
    private BigDecimal calcTeacherVatAmount(List<ApprovalApplyData> adaptApplyData, String invoiceCompany) {
        // For each transport detail invoiced to HEAD_QUARTER_NAME, adds the gap between its gross
        // amount and the net value from calcTeacherDetailAmount, so 109.00 gross with 100.00 net
        // adds 9.00. Other details add nothing.
        BigDecimal result = new BigDecimal(0);
        List<List<ApprovalApplyData>> subDetailDataList= getTableData(adaptApplyData);
        for (int i = 0; i < subDetailDataList.size(); i++) {
            List<ApprovalApplyData> subApprovalApplyDataList = subDetailDataList.get(i);
            BigDecimal teachDetailAmount = calcTeacherDetailAmount(subApprovalApplyDataList, invoiceCompany);
            String amount = getPropertyValue(subApprovalApplyDataList, "金额（元）");
            BigDecimal amountValue = new BigDecimal(0);
            if (StringUtils.isNotEmpty(amount)) {
                amountValue = new BigDecimal(amount);;
            }
            String wayValue = getPropertyValue(subApprovalApplyDataList, "费用明细");
            if (wayValue.equals("交通-飞机、火车") && invoiceCompany.equals(HEAD_QUARTER_NAME)) {
                BigDecimal itemResolveAmount = amountValue.subtract(teachDetailAmount);
                result = result.add(itemResolveAmount);
            } else if (wayValue.equals("交通-汽车、轮船") && invoiceCompany.equals(HEAD_QUARTER_NAME)){
                BigDecimal itemResolveAmount = amountValue.subtract(teachDetailAmount);
                result = result.add(itemResolveAmount);
            }
        }
        return result.setScale(2, RoundingMode.HALF_UP);
    }

    private BigDecimal calcTeacherApplyPayableTaxAmount(List<ApprovalApplyData> adaptApplyData, String invoiceCompany) {
        // Sums the entered special-invoice VAT over the details calcTeacherVatAmount skips, so
        // between them the two methods count each detail's tax once; an empty tax adds zero.
        BigDecimal result = new BigDecimal(0);
        List<List<ApprovalApplyData>> subDetailDataList= getTableData(adaptApplyData);
        for (int i = 0; i < subDetailDataList.size(); i++) {
            List<ApprovalApplyData> subApprovalApplyDataList = subDetailDataList.get(i);
            String wayValue = getPropertyValue(subApprovalApplyDataList, "费用明细");
            String amount = getPropertyValue(subApprovalApplyDataList, "专用发票增值税税额(元)");
            BigDecimal amountValue = new BigDecimal(0);
            if (StringUtils.isNotEmpty(amount)) {
                amountValue = new BigDecimal(amount);;
            }
            if (!(wayValue.equals("交通-飞机、火车") && invoiceCompany.equals(HEAD_QUARTER_NAME)) &&
                    !(wayValue.equals("交通-汽车、轮船") && invoiceCompany.equals(HEAD_QUARTER_NAME))) {
                result = result.add(amountValue);
            }
        }
        return result.setScale(2, RoundingMode.HALF_UP);
    }


    /**
     * 计算发票张数
     * @param adaptApplyData
     * @return
     */
    private Integer calcInvoiceCount(List<ApprovalApplyData> adaptApplyData) {
        // Sums 发票张数 across all detail rows. A value such as 2.0 or 2.7 is parsed as a double and
        // truncated to 2, and a non-numeric value is logged and skipped instead of failing the
        // report.
        Integer result = 0;
        List<List<ApprovalApplyData>> subDetailDataList= getTableData(adaptApplyData);
        if (CollectionUtils.isEmpty(subDetailDataList)) {
            return result;
        }
        for (int i = 0; i < subDetailDataList.size(); i++) {
            List<ApprovalApplyData> subApprovalApplyDataList = subDetailDataList.get(i);
            for (Integer j = 0; j < subApprovalApplyDataList.size(); j++) {
                ApprovalApplyData item = subApprovalApplyDataList.get(j);
                String value = item.getValue();
                String title = item .getTitle();
                if(title.equals("发票张数") && StringUtils.isNotEmpty(value)) {
                    try {
                        result += (int)Double.parseDouble(value);
                    } catch (NumberFormatException e) {
                        log.error("Invalid number format: " + value);
                    }
                }
            }
        }
        return result;
    }

    private Float calcInvoiceTaxAmount(List<ApprovalApplyData> adaptApplyData) {
        // Sums the special-invoice VAT field across all detail rows as a float, returning 0 when
        // there is no table. A non-numeric value is not caught here, so the NumberFormatException
        // reaches the caller.
        Float result = 0f;
        List<List<ApprovalApplyData>> subDetailDataList= getTableData(adaptApplyData);
        if (CollectionUtils.isEmpty(subDetailDataList)) {
            return result;
        }
        for (int i = 0; i < subDetailDataList.size(); i++) {
            List<ApprovalApplyData> subApprovalApplyDataList = subDetailDataList.get(i);
            for (Integer j = 0; j < subApprovalApplyDataList.size(); j++) {
                ApprovalApplyData item = subApprovalApplyDataList.get(j);
                String value = item.getValue();
                String title = item .getTitle();
                // 专用发票增值税税额(元)
                if (title.equals("专用发票增值税税额(元)") && StringUtils.isNotEmpty(value)) {
                    result += Float.parseFloat(value);
                }
            }
        }
        return result;
    }

    /**
     * Returns the value of the first row whose trimmed title equals the given title, or an empty
     * string when the list is empty or no title matches; the search title itself is not trimmed.
     * Callers use isNotEmpty or equals on the result and rely on that empty string for a missing
     * field.
     */
    private String getPropertyValue(List<ApprovalApplyData> adaptApplyData, String title) {
        if (CollectionUtils.isEmpty(adaptApplyData)) {
            return "";
        }
        String result = "";
        for (ApprovalApplyData applyData : adaptApplyData) {
            if (applyData.getTitle().trim().equals(title)) {
                result = applyData.getValue();
                break;
            }
        }
        return result;
    }

    /**
     * Finds the first form row whose control is Table and parses its JSON value into a list of
     * detail rows, each a list of title/value entries shaped like the top-level form. It returns
     * an empty list when the form is empty or has no table; any later tables are ignored.
     */
    private List<List<ApprovalApplyData>> getTableData(List<ApprovalApplyData> adaptApplyData) {
        if (CollectionUtils.isEmpty(adaptApplyData)) {
            return Lists.newArrayList();
        }
        List<List<ApprovalApplyData>> result = Lists.newArrayList();
        for (ApprovalApplyData applyData : adaptApplyData) {
            // Table、Remark、Counter、Text
            if (applyData.getControl().equals("Table")) {
                result = JSON.parseObject(applyData.getValue(), new TypeReference<List<List<ApprovalApplyData>>>(){});
                break;
            }
        }
        return result;
    }

    /**
     * An empty tax string counts as zero; any other value must parse as a number.
     */
    private BigDecimal parseTaxAmount(String value) {
        return StringUtils.isNotEmpty(value) ? new BigDecimal(value) : BigDecimal.ZERO;
    }

    /**
     * Removes the parsed form rows and the raw spInfo JSON from a row before it is returned or
     * stored. It may only run after every child has been cloned from that row, since the builders
     * read adaptApplyData.
     */
    private void cleanExternalData(ApprovalReportResp approvalReportResp) {
        approvalReportResp.setAdaptApplyData(null);
        approvalReportResp.setSpInfo(null);
    }


    /**
     * Returns one date per month, the first being startDate and each next one a calendar month
     * later. Each step adds to the previous result, so a start on the 31st moves to an earlier day
     * after the first shorter month and stays there. Zero or negative months give an empty list.
     */
    private static List<Date> getAmortizationMonths(Date startDate, int months) {
        List<Date> monthList = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        for (int i = 0; i < months; i++) {
            monthList.add(calendar.getTime());
            calendar.add(Calendar.MONTH, 1);
        }
        return monthList;
    }

    /**
     * Splits totalAmount into parts whose sum is exactly totalAmount. Every part but the last is
     * the total divided by months, truncated to two places, and the last takes the remainder, so
     * 100.00 over 3 gives 33.33, 33.33 and 33.34. A non-positive month count throws
     * IllegalArgumentException.
     */
    public static List<BigDecimal> calculateAmortizedAmounts(BigDecimal totalAmount, int months) {
        if (months <= 0) {
            throw new IllegalArgumentException("Months must be greater than 0");
        }

        List<BigDecimal> amounts = new ArrayList<>();
        // For a positive total, RoundingMode.DOWN keeps the base at or below an exact share, so
        // the last month's remainder is at least the base.
        BigDecimal baseAmount = totalAmount.divide(new BigDecimal(months), 2, RoundingMode.DOWN);
        BigDecimal accumulatedAmount = BigDecimal.ZERO;

        for (int i = 0; i < months; i++) {
            if (i == months - 1) {
                // 最后一个月取剩余金额，补齐舍去的部分
                amounts.add(totalAmount.subtract(accumulatedAmount));
            } else {
                amounts.add(baseAmount);
                accumulatedAmount = accumulatedAmount.add(baseAmount);
            }
        }

        return amounts;
    }

}
