/*
 * Drives the approval service end to end, inside the TradeTest context. signIn gives each test a
 * user with a nanoTime-based id, bizId and corpId, makes that user current and stores its
 * approveSecret setting, so queries scoped to the business only see that test's rows. A test
 * configures a flow template, then starts approvals through approvalService.add (apply) or the
 * WeCom OaApi (applyInWecom). It moves the approvals with handleUpdateApproveRecord callbacks,
 * updatePayStatus, handlePayEvent or a Kafka pay_event message. It checks the result through the
 * mappers and the list, detail, summary and report services. The static builders assemble the
 * Content controls of type Text, Money, Number, File and Table that these requests carry.
 */
package cn.mirevo.trade.contract;

import cn.mirevo.pay.business.event.PayEvent;
import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.common.enums.FlowTemplateTypeEnum;
import cn.mirevo.trade.common.enums.PaymentStatusEnum;
import cn.mirevo.trade.dal.approve.dto.ApprovalQueryParam;
import cn.mirevo.trade.dal.approve.entity.ApprovePending;
import cn.mirevo.trade.dal.approve.entity.ApproveRecord;
import cn.mirevo.trade.dal.approve.entity.ApproveReport;
import cn.mirevo.trade.dal.approve.mapper.ApprovePendingMapper;
import cn.mirevo.trade.dal.approve.mapper.ApproveRecordMapper;
import cn.mirevo.trade.dal.approve.mapper.ApproveReportMapper;
import cn.mirevo.trade.dal.common.entity.FlowTemplateConfig;
import cn.mirevo.trade.dal.common.entity.Setting;
import cn.mirevo.trade.dal.common.entity.WeworkFile;
import cn.mirevo.trade.dal.common.mapper.FlowTemplateConfigMapper;
import cn.mirevo.trade.dal.common.mapper.SettingMapper;
import cn.mirevo.trade.dal.common.mapper.WeworkFileMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.sal.approval.dto.req.ApprovalAccountNameReq;
import cn.mirevo.trade.sal.approval.dto.req.ApprovalAddReq;
import cn.mirevo.trade.sal.approval.dto.req.ApprovalDetailReq;
import cn.mirevo.trade.sal.approval.dto.req.ApprovalDownloadMeidaIdReq;
import cn.mirevo.trade.sal.approval.dto.req.ApprovalPayRecordReq;
import cn.mirevo.trade.sal.approval.dto.resp.ApprovalDetailResp;
import cn.mirevo.trade.sal.approval.dto.resp.ApprovalListResp;
import cn.mirevo.trade.sal.approval.dto.resp.ApprovalReportResp;
import cn.mirevo.trade.sal.approval.dto.resp.ApprovalSummaryResp;
import cn.mirevo.trade.sal.approval.service.ApprovalFianceService;
import cn.mirevo.trade.sal.approval.service.ApprovalReportService;
import cn.mirevo.trade.sal.approval.service.ApprovalService;
import cn.mirevo.wework.sdk.api.OaApi;
import cn.mirevo.wework.sdk.api.req.ApplyData;
import cn.mirevo.wework.sdk.api.req.ApplyEventReq;
import cn.mirevo.wework.sdk.api.req.ApproveFile;
import cn.mirevo.wework.sdk.api.req.Content;
import cn.mirevo.wework.sdk.entity.oa.TextLang;
import cn.mirevo.wework.sdk.entity.oa.Value;
import cn.mirevo.wework.sdk.entity.oa.sp.ApprovalInfo;
import com.alibaba.fastjson.JSON;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.utils.LoginUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.listener.MessageListenerContainer;
import org.springframework.kafka.test.utils.ContainerTestUtils;

import javax.annotation.Resource;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TradeTest
class ContractApprovalTest {

    /**
     * Every approval that apply creates uses this template type, so each test that calls apply
     * must first configure it with configTemplate.
     */
    private static final int MANAGEMENT = FlowTemplateTypeEnum.FEE_APPLY_FOR_MANAGEMENT.getValue();

    @Resource
    private ApprovalService approvalService;
    @Resource
    private ApprovalReportService approvalReportService;
    @Resource
    private ApprovalFianceService approvalFianceService;
    @Resource
    private ApproveRecordMapper approveRecordMapper;
    @Resource
    private ApprovePendingMapper approvePendingMapper;
    @Resource
    private ApproveReportMapper approveReportMapper;
    @Resource
    private FlowTemplateConfigMapper flowTemplateConfigMapper;
    @Resource
    private SettingMapper settingMapper;
    @Resource
    private WeworkFileMapper weworkFileMapper;
    @Resource
    private ProductMapper productMapper;
    @Resource
    private OaApi oaApi;
    @Resource
    private KafkaTemplate<String, String> kafkaTemplate;
    @Resource
    private KafkaListenerEndpointRegistry kafkaListenerEndpointRegistry;

    private CurrentUserInfo user;

    @BeforeEach
    void signIn() {
        // The same nanoTime value serves as user id and bizId, and it also forms the corp id and
        // WeCom user id, so every test works in a business of its own.
        long bizId = System.nanoTime();
        user = new CurrentUserInfo();
        user.setId(bizId);
        user.setBizId(bizId);
        user.setCorpId("corp-ap-" + bizId);
        user.setName("申请人");
        user.setWeworkUserId("ww-" + bizId);
        // The services under test read the signed-in user from LoginUtils, so this must run before
        // any service call.
        LoginUtils.setCurrentUser(user);
        Setting setting = new Setting();
        setting.setCorpId(user.getCorpId());
        setting.setParamName("approveSecret");
        setting.setParamValue("approve-secret");
        // Each new corp gets a setting named approveSecret, so service code that looks it up by
        // corp finds a row.
        settingMapper.insertSelective(setting);
    }

    @Test
    void startsListsDetailsAndSumsApprovals() {
        configTemplate(MANAGEMENT);
        WeworkFile file = new WeworkFile();
        file.setCorpId(user.getCorpId());
        file.setMediaId("media-" + user.getBizId());
        file.setUrl("http://127.0.0.1:9000/trade/invoice.png");
        // The media id is mapped to a URL here, and the approval's File control refers to the file
        // only by this media id.
        weworkFileMapper.insertSelective(file);
        Content attachment = content("File", "附件", new Value());
        ApproveFile approveFile = new ApproveFile();
        approveFile.setFileId(file.getMediaId());
        attachment.getValue().setFiles(Collections.singletonList(approveFile));
        // The contents go in the order amount, account name, attachment, so the attachment becomes
        // entry 2 of the detail's adapted apply data.
        String spNo = apply(money("报销金额", "120.5"), text("收款户名", "张三"), attachment);

        List<ApprovalListResp> list = approvalService.list(query());
        // Exactly one row comes back because the business is new to this test.
        assertEquals(1, list.size());
        assertEquals(spNo, list.get(0).getSpNo());
        assertEquals("审批中", list.get(0).getSpStatusDesc());
        assertEquals("待打款", list.get(0).getPayStatusDesc());
        assertEquals(Integer.valueOf(1), list.get(0).getIsNeedPay());
        // The list reports the total as a float, so the comparison is against 120.5f.
        assertEquals(120.5f, list.get(0).getTotalAmount());

        ApprovalDetailReq detailReq = new ApprovalDetailReq();
        detailReq.setSpNo(spNo);
        ApprovalDetailResp detail = approvalService.detail(detailReq);
        assertEquals("申请人", detail.getApplyerName());
        assertEquals("张三", detail.getAccountName());
        assertEquals(FlowTemplateTypeEnum.FEE_APPLY_FOR_MANAGEMENT.getDesc(), detail.getTemplateName());
        // The detail gives the URL stored for the media id, not the media id itself.
        assertEquals(file.getUrl(), detail.getAdaptApplyData().get(2).getValue());

        ApprovalSummaryResp summary = approvalService.summary(new ApprovalQueryParam());
        // The summary uses BigDecimal with two decimals, and the remaining amount is total minus
        // paid: 120.50 - 0.00 = 120.50.
        assertEquals(new BigDecimal("120.50"), summary.getTotalAmount());
        assertEquals(new BigDecimal("0.00"), summary.getPaidAmount());
        assertEquals(new BigDecimal("120.50"), summary.getRemainAmount());
    }

    /**
     * Totals of a few million with cents are summed exactly, not through single-precision floats.
     */
    @Test
    void sumsMillionsToTheCent() {
        String templateId = configTemplate(MANAGEMENT);
        // The two amounts add up to 1234567.89 + 2345678.91 = 3580246.80, which the summaries
        // below must reproduce to the cent.
        for (String spNo : Arrays.asList(apply(money("报销金额", "1234567.89")), apply(money("报销金额", "2345678.91")))) {
            // The callback sets spStatus 2 on each approval, and updatePayStatus then marks it as
            // completely paid, so paid equals total and the remainder is 0.00.
            approvalService.handleUpdateApproveRecord(user.getCorpId(), null, 0, approvalInfo(spNo, templateId, 2));
            approvalService.updatePayStatus(user.getCorpId(), spNo, PaymentStatusEnum.COMPLETED_PAYMENT.getValue(), "T3");
        }

        ApprovalSummaryResp summary = approvalService.summary(new ApprovalQueryParam());
        assertEquals(new BigDecimal("3580246.80"), summary.getTotalAmount());
        assertEquals(new BigDecimal("3580246.80"), summary.getPaidAmount());
        assertEquals(new BigDecimal("0.00"), summary.getRemainAmount());
        // The report service's summary must reach the same total from the paid approvals.
        assertEquals(new BigDecimal("3580246.80"), approvalReportService.summary(new ApprovalQueryParam()).getTotalAmount());
    }

    /**
     * When a later business unit holds a record with the same approval number, the lookups of the
     * earlier unit still find its own record.
     */
    @Test
    void findsItsOwnRecordWhenAnotherUnitHasTheSameSpNo() {
        configTemplate(MANAGEMENT);
        String spNo = apply(money("报销金额", "70"), text("收款户名", "赵六"));
        // The second record shares the spNo but has another bizId and corp id, so only the
        // business scope tells the two apart.
        long otherBizId = System.nanoTime();
        ApproveRecord other = new ApproveRecord();
        other.setBizId(otherBizId);
        other.setCorpId("corp-ap-" + otherBizId);
        other.setSpNo(spNo);
        other.setPayStatus(PaymentStatusEnum.WAIT_PAYMENT.getValue());
        approveRecordMapper.insertSelective(other);

        ApprovalDetailReq detailReq = new ApprovalDetailReq();
        detailReq.setSpNo(spNo);
        // The detail for the signed-in user shows its own account name, not the other record's.
        assertEquals("赵六", approvalService.detail(detailReq).getAccountName());
        approvalService.updatePayStatus(user.getCorpId(), spNo, PaymentStatusEnum.COMPLETED_PAYMENT.getValue(), "T4");
        // The payment update reaches only the current corp's record, and the other record stays at
        // WAIT_PAYMENT.
        assertEquals(Integer.valueOf(PaymentStatusEnum.COMPLETED_PAYMENT.getValue()),
                approveRecordMapper.queryByBizIdAndSpNo(user.getBizId(), null, spNo).getPayStatus());
        assertEquals(Integer.valueOf(PaymentStatusEnum.WAIT_PAYMENT.getValue()),
                approveRecordMapper.selectByPrimaryKey(other.getId()).getPayStatus());
    }

    @Test
    void syncsWecomApprovalsRepairsPendingAndAppliesCallback() {
        String templateId = configTemplate(MANAGEMENT);
        // Both approvals exist only on the OaApi side until the sync pulls them into approve
        // records.
        String spNo = applyInWecom(templateId, "88");
        String pendingSpNo = applyInWecom(templateId, "66");
        ApprovePending pending = new ApprovePending();
        pending.setBizId(user.getBizId());
        pending.setSpNo(pendingSpNo);
        // A pending row for the second approval gives fixPendingData something to repair.
        approvePendingMapper.insertSelective(pending);

        approvalService.syncCorpsApprovalInfo(Collections.singleton(user.getCorpId()));
        approvalService.fixPendingData();
        ApproveRecord synced = approveRecordMapper.queryByBizIdAndSpNo(null, null, spNo);
        // The synced amount is stored with four decimals, and the applicant is resolved to the
        // user whose WeCom id created the approval.
        assertEquals(new BigDecimal("88.0000"), synced.getPayAmount());
        assertEquals(Long.valueOf(user.getId()), synced.getApplyerId());
        assertNotNull(approveRecordMapper.queryByBizIdAndSpNo(null, null, pendingSpNo));
        ApprovePending probe = new ApprovePending();
        probe.setBizId(user.getBizId());
        // fixPendingData removes the pending rows of this business once it has created the approve
        // record.
        assertEquals(0, approvePendingMapper.select(probe).size());

        approvalService.handleUpdateApproveRecord(user.getCorpId(), user.getWeworkUserId(), 0,
                approvalInfo(spNo, templateId, 2));
        // A later callback with spStatus 2 updates the synced record in place.
        assertEquals(Integer.valueOf(2), approveRecordMapper.queryByBizIdAndSpNo(null, null, spNo).getSpStatus());
    }

    @Test
    void paysApprovalThroughPayEventAndNotices() throws Exception {
        configTemplate(MANAGEMENT);
        String spNo = apply(money("报销金额", "50"));

        PayEvent payEvent = new PayEvent();
        payEvent.setEventType("TransAuditPass");
        payEvent.setBizTransNum("AP_" + spNo);
        payEvent.setUniqueId("ap-" + spNo);
        for (MessageListenerContainer container : kafkaListenerEndpointRegistry.getListenerContainers()) {
            // Waiting until each listener container has a partition assigned means the message
            // sent below is consumed rather than arriving before the listener is ready.
            ContainerTestUtils.waitForAssignment(container, 1);
        }
        // get() blocks until the send completes, so the polling that follows starts after the
        // event is on the topic.
        kafkaTemplate.send("pay_event", JSON.toJSONString(payEvent)).get();
        // The event is handled asynchronously, so this polls up to 100 times at 200 ms, about 20
        // seconds, for the record to reach ON_PAYMENT.
        for (int i = 0; i < 100 && payStatus(spNo) != PaymentStatusEnum.ON_PAYMENT.getValue(); i++) {
            Thread.sleep(200);
        }
        assertEquals(PaymentStatusEnum.ON_PAYMENT.getValue(), payStatus(spNo));

        ApprovalAccountNameReq accountNameReq = new ApprovalAccountNameReq();
        accountNameReq.setSpNo(spNo);
        accountNameReq.setAccountName("李四");
        approvalService.updateAccountName(accountNameReq);
        // Marking the payment as complete also sets payTime.
        approvalService.updatePayStatus(user.getCorpId(), spNo, PaymentStatusEnum.COMPLETED_PAYMENT.getValue(), "T1");
        ApproveRecord record = approveRecordMapper.queryByBizIdAndSpNo(null, null, spNo);
        assertEquals("李四", record.getAccountName());
        assertEquals(Integer.valueOf(PaymentStatusEnum.COMPLETED_PAYMENT.getValue()), record.getPayStatus());
        assertNotNull(record.getPayTime());

        ApprovalPayRecordReq payRecordReq = new ApprovalPayRecordReq();
        payRecordReq.setSpNo("AP_" + spNo);
        payRecordReq.setPageDto(page());
        // The pay record lookup is by the "AP_" prefixed number used as bizTransNum, and it is
        // expected to be empty here.
        assertTrue(approvalFianceService.getPayRecordList(payRecordReq).isEmpty());
    }

    @Test
    void reportsAndSyncsPaidExpenses() throws InterruptedException {
        String templateId = configTemplate(MANAGEMENT);
        // The single table row carries an amount of 300, VAT of 30 and an invoice count of 2, and
        // the report splits it into fee-type children.
        List<Content> row = Arrays.asList(text("费用明细", "办公用品"), money("金额（元）", "300"),
                money("专用发票增值税税额(元)", "30"), text("费用归属部门", "总部"), number("发票张数", "2"));
        Value tableValue = new Value();
        Value.Child child = new Value.Child();
        child.setList(row);
        tableValue.setChildren(Collections.singletonList(child));
        String spNo = apply(money("报销金额", "300"), text("发票公司", "格木教育"), content("Table", "费用明细", tableValue));
        // This approval is never paid, so it must stay out of the report and out of the report
        // sync.
        String unpaidSpNo = apply(money("报销金额", "999"));
        approvalService.handleUpdateApproveRecord(user.getCorpId(), null, 0, approvalInfo(spNo, templateId, 2));
        approvalService.updatePayStatus(user.getCorpId(), spNo, PaymentStatusEnum.COMPLETED_PAYMENT.getValue(), "T2");

        List<ApprovalReportResp> report = approvalReportService.calcReportList(query());
        // Only the paid approval is listed, since the business holds just these two.
        assertEquals(1, report.size());
        ApprovalReportResp main = report.get(0);
        assertEquals(spNo, main.getSpNo());
        assertEquals("格木教育", main.getPayCompany());
        assertEquals(new BigDecimal("300.0000"), main.getCheckAmount());
        Map<String, ApprovalReportResp> children = main.getChildren().stream()
                .collect(Collectors.toMap(ApprovalReportResp::getFeeTypeName, Function.identity()));
        // The expense child gets the amount net of tax, 300 - 30 = 270.00, and the tax goes to a
        // child of its own.
        assertEquals(new BigDecimal("270.00"), children.get("办公用品").getPayAmount());
        assertEquals("总部", children.get("办公用品").getNodeStr());
        assertEquals(new BigDecimal("30.00"), children.get("应交税费").getPayAmount());
        assertEquals(Integer.valueOf(2), children.get("应交税费").getInvoiceCount());
        // The report summary counts only the paid approval's 300.00, not the unpaid 999.
        assertEquals(new BigDecimal("300.00"), approvalReportService.summary(new ApprovalQueryParam()).getTotalAmount());

        approvalReportService.syncCorpsApprovaReport(Collections.singleton(user.getCorpId()));
        // The report sync finishes asynchronously, so this polls the isSyncReport flag up to 100
        // times at 200 ms.
        for (int i = 0; i < 100 && !approveRecordMapper.queryByBizIdAndSpNo(null, null, spNo).getIsSyncReport(); i++) {
            Thread.sleep(200);
        }
        ApproveReport probe = new ApproveReport();
        probe.setSpNo(spNo);
        assertEquals(4, approveReportMapper.select(probe).size());
        assertTrue(approveRecordMapper.queryByBizIdAndSpNo(null, null, spNo).getIsSyncReport());
        assertTrue(!approveRecordMapper.queryByBizIdAndSpNo(null, null, unpaidSpNo).getIsSyncReport());
        ApprovalQueryParam notSynced = query();
        notSynced.setIsSyncReport(0);
        // With isSyncReport set to 0 the report list is empty, since the only paid approval is
        // already synced.
        assertTrue(approvalReportService.calcReportList(notSynced).isEmpty());
    }

    @Test
    void routesApprovalResultToItsService() {
        String templateId = configTemplate(FlowTemplateTypeEnum.PRODUCT_ONLINE.getValue());
        String spNo = "sp-product-" + user.getBizId();
        Product product = new Product();
        product.setBizId(user.getBizId());
        product.setCorpId(user.getCorpId());
        product.setApproveNo(spNo);
        // The product starts with approveStatus 1 and status 0, so the callback's effect shows in
        // both fields.
        product.setApproveStatus(1);
        product.setStatus(0);
        productMapper.insertSelective(product);

        approvalService.handleUpdateApproveRecord(user.getCorpId(), user.getWeworkUserId(), 0,
                approvalInfo(spNo, templateId, 2));
        Product approved = productMapper.selectByPrimaryKey(product.getId());
        assertEquals(Integer.valueOf(2), approved.getApproveStatus());
        assertEquals(Integer.valueOf(1), approved.getStatus());
        assertEquals(Integer.valueOf(FlowTemplateTypeEnum.PRODUCT_ONLINE.getValue()),
                approveRecordMapper.queryByBizIdAndSpNo(null, null, spNo).getTemplateType());

        // 非本系统配置的模板：不分发也不记录
        approvalService.handleUpdateApproveRecord(user.getCorpId(), null, 0, approvalInfo("sp-x-" + user.getBizId(), "other", 2));
        // The template id "other" matches no configured template, so no approve record is written.
        assertNull(approveRecordMapper.queryByBizIdAndSpNo(null, null, "sp-x-" + user.getBizId()));
    }

    @Test
    void payEventsFollowThePaymentRules() {
        configTemplate(MANAGEMENT);
        String refused = apply(money("报销金额", "10"));
        // The reject event's JSON body supplies the remark that becomes payFailedReason.
        approvalService.handlePayEvent(refused, null, null, payEvent("TransAuditReject", "{\"remark\":\"发票不合规\"}"));
        // A pass event after a rejection leaves the record at REFUSED_PAYMENT.
        approvalService.handlePayEvent(refused, null, null, payEvent("TransAuditPass", null));
        ApproveRecord refusedRecord = approveRecordMapper.queryByBizIdAndSpNo(null, null, refused);
        assertEquals(Integer.valueOf(PaymentStatusEnum.REFUSED_PAYMENT.getValue()), refusedRecord.getPayStatus());
        assertEquals("发票不合规", refusedRecord.getPayFailedReason());

        String wrong = apply(money("报销金额", "20"));
        approvalService.handlePayEvent(wrong, null, null, payEvent("TransWrongAccount", null));
        assertEquals(PaymentStatusEnum.FAILED.getValue(), payStatus(wrong));
        ApprovalAccountNameReq accountNameReq = new ApprovalAccountNameReq();
        accountNameReq.setSpNo(wrong);
        accountNameReq.setAccountName("王五");
        // After a wrong-account failure, changing the account name puts the record back to
        // WAIT_PAYMENT.
        approvalService.updateAccountName(accountNameReq);
        assertEquals(PaymentStatusEnum.WAIT_PAYMENT.getValue(), payStatus(wrong));
        approvalService.handlePayEvent(wrong, null, null, payEvent("TransMarkDeal", null));
        // After TransMarkDeal, a later TransWrongAccount does not move the record off
        // COMPLETED_PAYMENT.
        approvalService.handlePayEvent(wrong, null, null, payEvent("TransWrongAccount", null));
        assertEquals(PaymentStatusEnum.COMPLETED_PAYMENT.getValue(), payStatus(wrong));
    }

    @Test
    void refusesWhatCannotBeDone() {
        ApprovalAddReq addReq = new ApprovalAddReq();
        addReq.setTemplateType(MANAGEMENT);
        addReq.setContents(Collections.singletonList(money("报销金额", "1")));
        // No template is configured yet for this business, so add fails with this message.
        assertEquals("当前商户还未配置该审批模板",
                assertThrows(BusinessException.class, () -> approvalService.add(addReq)).getMessage());
        configTemplate(MANAGEMENT);
        // This clears the WeCom id on the same object that signIn passed to
        // LoginUtils.setCurrentUser, and with it add is refused even though a template now exists.
        user.setWeworkUserId(null);
        assertThrows(BusinessException.class, () -> approvalService.add(addReq));

        ApprovalDetailReq detailReq = new ApprovalDetailReq();
        detailReq.setSpNo("sp-none-" + user.getBizId());
        assertEquals("审批单不存在",
                assertThrows(BusinessException.class, () -> approvalService.detail(detailReq)).getMessage());

        ApprovalDownloadMeidaIdReq mediaReq = new ApprovalDownloadMeidaIdReq();
        mediaReq.setMediaId("media-none-" + user.getBizId());
        assertEquals("企微素材不存在或已过期",
                assertThrows(BusinessException.class, () -> approvalService.downloadMediaId(mediaReq)).getMessage());
    }

    /**
     * The template id is built as "tpl-<type>-<bizId>", so it is unique per business, and callers
     * pass the returned id to approvalInfo so callbacks match this template. isPayApply is set to
     * 1 on every configured template.
     */
    private String configTemplate(int templateType) {
        FlowTemplateConfig config = new FlowTemplateConfig();
        config.setBizId(user.getBizId());
        config.setCorpId(user.getCorpId());
        config.setTemplateType(templateType);
        config.setTemplateName(FlowTemplateTypeEnum.get(templateType).getDesc());
        config.setTemplateId("tpl-" + templateType + "-" + user.getBizId());
        config.setIsPayApply(1);
        flowTemplateConfigMapper.insertSelective(config);
        return config.getTemplateId();
    }

    /**
     * 在交易系统发起审批，返回审批单号
     */
    private String apply(Content... contents) {
        ApprovalAddReq addReq = new ApprovalAddReq();
        addReq.setTemplateType(MANAGEMENT);
        addReq.setContents(Arrays.asList(contents));
        approvalService.add(addReq);
        ApproveRecord probe = new ApproveRecord();
        probe.setBizId(user.getBizId());
        // The newly created approval is taken to be the business's record with the
        // lexicographically greatest spNo. Optional.get throws NoSuchElementException if add wrote
        // no record.
        return approveRecordMapper.select(probe).stream().map(ApproveRecord::getSpNo).max(String::compareTo).get();
    }

    /**
     * 直接在企业微信发起的审批
     */
    private String applyInWecom(String templateId, String amount) {
        ApplyEventReq req = new ApplyEventReq();
        req.setTemplateId(templateId);
        req.setCreatorUserId(user.getWeworkUserId());
        ApplyData applyData = new ApplyData();
        applyData.setContents(Collections.singletonList(money("报销金额", amount)));
        req.setApplyData(applyData);
        // The spNo comes from the OaApi response, and no approve record exists locally until a
        // sync or a callback creates it.
        return oaApi.applyEvent("token", req).getSpNo();
    }

    private int payStatus(String spNo) {
        // The Integer pay status is unboxed, so this throws NullPointerException if the record is
        // missing or its status is null.
        return approveRecordMapper.queryByBizIdAndSpNo(null, null, spNo).getPayStatus();
    }

    /**
     * Only spNo, templateId and spStatus are filled in, which is all the callbacks in these tests
     * supply.
     */
    private static ApprovalInfo approvalInfo(String spNo, String templateId, int spStatus) {
        ApprovalInfo info = new ApprovalInfo();
        info.setSpNo(spNo);
        info.setTemplateId(templateId);
        info.setSpStatus(spStatus);
        return info;
    }

    private static PayEvent payEvent(String type, String body) {
        PayEvent payEvent = new PayEvent();
        payEvent.setEventType(type);
        payEvent.setBody(body);
        return payEvent;
    }

    private static ApprovalQueryParam query() {
        ApprovalQueryParam param = new ApprovalQueryParam();
        param.setPageDto(page());
        return param;
    }

    private static PageDto page() {
        PageDto pageDto = new PageDto();
        pageDto.setPageNum(1);
        // Page 1 with 20 rows holds every record a single test creates.
        pageDto.setPageSize(20);
        return pageDto;
    }

    private static Content text(String title, String text) {
        Value value = new Value();
        value.setText(text);
        return content("Text", title, value);
    }

    private static Content money(String title, String amount) {
        Value value = new Value();
        value.setNewMoney(amount);
        return content("Money", title, value);
    }

    private static Content number(String title, String number) {
        Value value = new Value();
        value.setNewNumber(number);
        return content("Number", title, value);
    }

    /**
     * The control string picks the field type, and the title is wrapped in a single TextLang,
     * which is what the service matches by, as in "报销金额".
     */
    private static Content content(String control, String title, Value value) {
        TextLang textLang = new TextLang();
        textLang.setText(title);
        Content content = new Content();
        content.setControl(control);
        content.setTitle(Collections.singletonList(textLang));
        content.setValue(value);
        return content;
    }
}
