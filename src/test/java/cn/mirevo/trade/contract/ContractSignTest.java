/*
 * Drives the order contract flow through the injected services. Before each test a fresh corp is
 * seeded with a GK product and course, a student, a fully paid order on protocol JM and one stored
 * SMS signing link. The tests then walk identity checks and signing, protocol-specific refund
 * parameters, abandonment by approval followed by transfer to a new order, and the refusals on
 * each path. The seeded user, student, order and SMS number live in instance fields that the
 * private helpers read, so those helpers only work after signInWithPaidOrder has run. Most
 * assertions read rows back through the mappers after each service call.
 */
package cn.mirevo.trade.contract;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.common.constants.Conf;
import cn.mirevo.trade.common.dto.StrIdDto;
import cn.mirevo.trade.common.enums.FlowTemplateTypeEnum;
import cn.mirevo.trade.dal.common.entity.CorpProtocol;
import cn.mirevo.trade.dal.common.entity.ExamType;
import cn.mirevo.trade.dal.common.entity.FlowTemplateConfig;
import cn.mirevo.trade.dal.common.entity.FlowTemplateDetail;
import cn.mirevo.trade.dal.common.entity.ProtocolRule;
import cn.mirevo.trade.dal.common.entity.Setting;
import cn.mirevo.trade.dal.common.mapper.CorpProtocolMapper;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.common.mapper.FlowTemplateConfigMapper;
import cn.mirevo.trade.dal.common.mapper.FlowTemplateDetailMapper;
import cn.mirevo.trade.dal.common.mapper.ProtocolRuleMapper;
import cn.mirevo.trade.dal.common.mapper.SettingMapper;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderContract;
import cn.mirevo.trade.dal.order.entity.OrderContractSms;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.OrderContractMapper;
import cn.mirevo.trade.dal.order.mapper.OrderContractSmsMapper;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.entity.ProductProtocolRule;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dal.product.mapper.ProductProtocolRuleMapper;
import cn.mirevo.trade.sal.approval.service.ApprovalService;
import cn.mirevo.trade.sal.common.enums.ActionEnum;
import cn.mirevo.trade.sal.common.enums.DataTypeEnum;
import cn.mirevo.trade.sal.order.req.AbandonContractReqDto;
import cn.mirevo.trade.sal.order.req.ContractCommonReqDto;
import cn.mirevo.trade.sal.order.req.GetUrlReqDto;
import cn.mirevo.trade.sal.order.req.StudentModReqDto;
import cn.mirevo.trade.sal.order.req.TransferProtocolDto;
import cn.mirevo.trade.sal.order.resp.OrderContractRespDto;
import cn.mirevo.trade.sal.order.resp.SmsRespDto;
import cn.mirevo.trade.sal.order.service.OrderContractService;
import cn.mirevo.trade.sal.order.service.StudentService;
import cn.mirevo.wework.sdk.entity.oa.Control;
import cn.mirevo.wework.sdk.entity.oa.TemplateDetailResp;
import cn.mirevo.wework.sdk.entity.oa.TextLang;
import cn.mirevo.wework.sdk.entity.oa.sp.ApprovalInfo;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.dto.UserRoleRespDto;
import com.kuaike.scrm.common.service.dto.resp.ContractStatusDto;
import com.kuaike.scrm.common.service.dto.resp.CustomerVerifyStatusDto;
import com.kuaike.scrm.common.service.impl.ScrmContractServiceStandIn;
import com.kuaike.scrm.common.utils.LoginUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javax.annotation.Resource;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TradeTest
class ContractSignTest {

    /**
     * usedType value that every contract, SMS link and lookup in this class uses; current()
     * filters on it, so a row with another value would not be found.
     */
    private static final int ORDER = 1;

    @Resource
    private OrderContractService orderContractService;
    @Resource
    private StudentService studentService;
    @Resource
    private ApprovalService approvalService;
    @Resource
    private ScrmContractServiceStandIn scrmContractService;
    @Resource
    private OrderContractMapper orderContractMapper;
    @Resource
    private OrderContractSmsMapper orderContractSmsMapper;
    @Resource
    private OrderMapper orderMapper;
    @Resource
    private OrderCourseMapper orderCourseMapper;
    @Resource
    private StudentMapper studentMapper;
    @Resource
    private ProductMapper productMapper;
    @Resource
    private CourseMapper courseMapper;
    @Resource
    private ExamTypeMapper examTypeMapper;
    @Resource
    private CorpProtocolMapper corpProtocolMapper;
    @Resource
    private FlowTemplateConfigMapper flowTemplateConfigMapper;
    @Resource
    private FlowTemplateDetailMapper flowTemplateDetailMapper;
    @Resource
    private SettingMapper settingMapper;
    @Resource
    private ProtocolRuleMapper protocolRuleMapper;
    @Resource
    private ProductProtocolRuleMapper productProtocolRuleMapper;

    /**
     * Set afresh before each test; user.getBizId() and getCorpId() scope every row the tests
     * insert and every lookup they make.
     */
    private CurrentUserInfo user;
    private Student student;
    private Order order;
    /**
     * Number of the seeded SMS link; the student-facing calls addInfo and getUrl identify the
     * order through it rather than through the order number.
     */
    private String smsNum;

    /**
     * 学员报名了协议 JM 的课程（已付清 1000 元），并已拿到签约链接
     */
    @BeforeEach
    void signInWithPaidOrder() {
        // nanoTime gives each run its own biz id, corp id, order number and SMS number, so rows
        // left by earlier runs in the same database do not match this run's queries.
        long bizId = System.nanoTime();
        user = new CurrentUserInfo();
        user.setId(bizId);
        user.setBizId(bizId);
        user.setCorpId("corp-ct-" + bizId);
        user.setName("课程顾问");
        user.setWeworkUserId("ww-" + bizId);
        UserRoleRespDto role = new UserRoleRespDto();
        role.setRoleName("课程顾问（内勤岗）");
        user.setCurRole(role);
        // Set before any service call, so calls that read the login find this user.
        LoginUtils.setCurrentUser(user);

        // The exam type name and the product's exam period together form the contract parameter
        // 考试名称: period "2025" plus name "国考" gives the "2025国考" asserted later.
        ExamType examType = new ExamType();
        examType.setCorpId(user.getCorpId());
        examType.setExamTypeCode("GK");
        examType.setExamTypeName("国考");
        examTypeMapper.insertSelective(examType);
        Product product = new Product();
        product.setBizId(bizId);
        product.setCorpId(user.getCorpId());
        product.setExamPeriod("2025");
        product.setExamTypeCode("GK");
        // Amounts are stored in units that read back divided by 10,000 in contract parameters:
        // 10,000,000 becomes "1000.0".
        product.setPrice(10_000_000L);
        productMapper.insertSelective(product);
        Course course = new Course();
        course.setProductId(product.getId());
        course.setCourseName("国考笔试班");
        courseMapper.insertSelective(course);
        CorpProtocol corpProtocol = new CorpProtocol();
        corpProtocol.setCorpId(user.getCorpId());
        corpProtocol.setCode("JM");
        corpProtocol.setContractTemplateId("fdd-tpl-jm");
        // Maps protocol code JM, which order() writes on every order, to a contract template; the
        // protocol A test inserts its own row because it switches the order's protocol.
        corpProtocolMapper.insertSelective(corpProtocol);

        student = new Student();
        student.setBizId(bizId);
        student.setCorpId(user.getCorpId());
        student.setStudentName("李四");
        // The mobile is built from the last eight decimal digits of bizId; for example, bizId
        // 123456789012 gives "13956789012".
        student.setMobile("139" + bizId % 100_000_000);
        studentMapper.insertSelective(student);
        // order() reads student.getId(), so the student must be inserted first.
        order = order("CT" + bizId);
        OrderCourse orderCourse = new OrderCourse();
        orderCourse.setBizId(bizId);
        orderCourse.setCorpId(user.getCorpId());
        orderCourse.setOrderId(order.getId());
        orderCourse.setProductId(product.getId());
        orderCourse.setCourseId(course.getId());
        orderCourse.setPositionId(0L);
        orderCourseMapper.insertSelective(orderCourse);

        smsNum = "N" + bizId;
        OrderContractSms link = new OrderContractSms();
        link.setBizId(bizId);
        link.setCorpId(user.getCorpId());
        link.setOrderNo(order.getOrderNo());
        link.setNum(smsNum);
        link.setType(2);
        link.setUsedType(ORDER);
        link.setMobile("");
        // The stored content is what generateContractUrl and getContractUrl are expected to return
        // verbatim.
        link.setContent("http://127.0.0.1/contract?p=" + smsNum);
        link.setSmsTaskDetailId(0L);
        link.setCreateBy(user.getId());
        link.setCreateTime(new Date());
        orderContractSmsMapper.insertSelective(link);
    }

    @Test
    void signsContractThroughTheSmsLink() throws Exception {
        ContractCommonReqDto reqDto = common();
        // Both URL calls must return the stored SMS link content unchanged rather than a newly
        // built address.
        assertEquals("http://127.0.0.1/contract?p=" + smsNum, orderContractService.generateContractUrl(reqDto).getUrl());
        assertEquals("http://127.0.0.1/contract?p=" + smsNum, orderContractService.getContractUrl(reqDto).getUrl());
        StrIdDto orderId = new StrIdDto();
        orderId.setId(order.getOrderNo());
        // smsList takes the order number wrapped in a StrIdDto and is expected to list just the
        // seeded link, with status text 发送中.
        List<SmsRespDto> smsList = orderContractService.smsList(orderId);
        assertEquals(1, smsList.size());
        assertEquals("发送中", smsList.get(0).getStatusDesc());

        StudentModReqDto modReqDto = new StudentModReqDto();
        modReqDto.setId(smsNum);
        modReqDto.setIdNo("110101199001011234");
        modReqDto.setAddress("北京市东城区");
        // addInfo finds the student through the SMS number and stores the ID number and address;
        // registerFddAmount must then leave a customer id on the student, and the verify callback
        // below is keyed on that id.
        studentService.addInfo(modReqDto);
        studentService.registerFddAmount(student.getId());
        String customerId = studentMapper.selectByPrimaryKey(student.getId()).getCustomerId();
        assertNotNull(customerId);
        CustomerVerifyStatusDto verifyStatusDto = new CustomerVerifyStatusDto();
        verifyStatusDto.setBizId(user.getBizId());
        verifyStatusDto.setCustomerId(customerId);
        verifyStatusDto.setVerifyStatus(1);
        // A verify callback with status 1 for this biz id and customer id must set the student's
        // verifyStatus to 1.
        studentService.handleCustomerVerifyStatus(verifyStatusDto);
        Student signer = studentMapper.selectByPrimaryKey(student.getId());
        assertEquals("110101199001011234", signer.getIdNo());
        assertEquals(Integer.valueOf(1), signer.getVerifyStatus());

        // Type 2 asks for the signing URL of the order contract; with identity data and
        // verification in place, the service creates the current contract with status 0 and stores
        // the returned URL on it.
        String signUrl = orderContractService.getUrl(getUrl(2)).getUrl();
        OrderContract contract = current(order.getOrderNo());
        assertEquals(Integer.valueOf(0), contract.getStatus());
        assertNotNull(signUrl);
        assertEquals(signUrl, contract.getFddSignUrl());
        // 签约链接过了刷新间隔（24 小时）则重新获取
        Date expired = new Date(System.currentTimeMillis() - 25 * 3600 * 1000L);
        contract.setSignUrlCreateTime(expired);
        orderContractMapper.updateByPrimaryKeySelective(contract);
        // The refresh is expected to return the same URL while moving signUrlCreateTime past the
        // backdated value.
        assertEquals(signUrl, orderContractService.getUrl(getUrl(2)).getUrl());
        assertTrue(current(order.getOrderNo()).getSignUrlCreateTime().after(expired));
        // The parameters come from the row loaded before the refresh. 乙方 is the student name, and
        // 交费金额 is the paid amount 10,000,000 divided by 10,000.
        Map<?, ?> params = JacksonUtil.str2Obj(contract.getParamMap(), Map.class);
        assertEquals("李四", params.get("乙方"));
        assertEquals("2025国考", params.get("考试名称"));
        assertEquals("1000.0", params.get("交费金额"));

        // A callback with status 1 for this contract id marks it signed; the contract list then
        // shows 已签署 and the fixed sign time sent by status().
        orderContractService.handleContractStatus(status(contract.getContractId(), 1));
        List<OrderContractRespDto> contracts = orderContractService.contractList(reqDto);
        assertEquals(1, contracts.size());
        assertEquals("已签署", contracts.get(0).getSignStatusDesc());
        assertEquals("2025-01-02 10:00:00", contracts.get(0).getSignTime());

        // 电子合同应用未开通（SCRM 答复），不能发签约短信
        ContractCommonReqDto smsReq = common();
        // The refusal is checked by its exact message, so rewording that message in the service
        // breaks this test.
        smsReq.setTemplateId("1");
        assertEquals("当前商户还未开通电子合同应用",
                assertThrows(BusinessException.class, () -> orderContractService.sendSignSms(smsReq)).getMessage());
    }

    /**
     * 协议 A 的合同：笔试不过按“未进面试退”、面试不过按“未被录取退”的金额填写
     */
    @Test
    void protocolAContractStatesEachRefundAmount() throws Exception {
        // Fills the identity fields directly so getUrl passes the ID number, address and
        // verification checks, which signsContractThroughTheSmsLink reaches through the services
        // instead.
        student.setIdNo("110101199001011234");
        student.setAddress("北京市东城区");
        student.setCustomerId("fdd-" + user.getBizId());
        student.setVerifyStatus(1);
        studentMapper.updateByPrimaryKeySelective(student);
        // The order and the product both switch to protocol A; the refund amounts are stored per
        // product and keyed by rule id.
        order.setProtocolCode("A");
        orderMapper.updateByPrimaryKeySelective(order);
        Product product = productMapper.selectByPrimaryKey(
                orderCourseMapper.selectByOrderId(user.getCorpId(), order.getId()).getProductId());
        product.setProtocolCode("A");
        productMapper.updateByPrimaryKeySelective(product);
        // The probe sets only protocolCode; deleting by it clears any protocol A rules already in
        // the table, so only the two rules added below feed the contract parameters.
        ProtocolRule rulesOfA = new ProtocolRule();
        rulesOfA.setProtocolCode("A");
        protocolRuleMapper.delete(rulesOfA);
        // The sort 1 rule (未进面试退, judge function notPassed) carries 3,000,000, expected as "300.0"
        // under 笔试不过退费金额. The sort 2 rule (未被录取退, notHired) carries 6,000,000, expected as "600.0"
        // under 面试不过退费金额.
        refundRule(product, "未进面试退", "notPassed", 1, 3_000_000L);
        refundRule(product, "未被录取退", "notHired", 2, 6_000_000L);
        CorpProtocol corpProtocol = new CorpProtocol();
        corpProtocol.setCorpId(user.getCorpId());
        corpProtocol.setCode("A");
        corpProtocol.setContractTemplateId("fdd-tpl-a");
        // Protocol A needs its own template row for this corp, because the setup only mapped JM.
        corpProtocolMapper.insertSelective(corpProtocol);

        // The returned URL is ignored; only the parameter map written onto the current contract is
        // checked.
        orderContractService.getUrl(getUrl(2));
        Map<?, ?> params = JacksonUtil.str2Obj(current(order.getOrderNo()).getParamMap(), Map.class);
        assertEquals("300.0", params.get("笔试不过退费金额"));
        assertEquals("600.0", params.get("面试不过退费金额"));
    }

    /**
     * Inserts one protocol A refund rule and links the product to it with an amount. The rule must
     * be inserted first, because the link stores the rule's generated id. The amount uses the same
     * units as the order amounts.
     */
    private void refundRule(Product product, String description, String judgeFunction, int sort, long amount) {
        ProtocolRule rule = new ProtocolRule();
        rule.setProtocolCode("A");
        rule.setFromRuleId(0L);
        rule.setRuleDescription(description);
        rule.setAction(ActionEnum.refund.name());
        rule.setJudgeFunction(judgeFunction);
        rule.setJudgeSort(sort);
        protocolRuleMapper.insertSelective(rule);
        ProductProtocolRule amountOfProduct = new ProductProtocolRule();
        amountOfProduct.setBizId(user.getBizId());
        amountOfProduct.setCorpId(user.getCorpId());
        amountOfProduct.setProductId(product.getId());
        amountOfProduct.setProtocolRuleId(rule.getId());
        amountOfProduct.setDataType(DataTypeEnum.amount.name());
        // Stored as the decimal string of the raw amount; for example, 3,000,000 is stored as
        // "3000000".
        amountOfProduct.setDataValue(String.valueOf(amount));
        productProtocolRuleMapper.insertSelective(amountOfProduct);
    }

    @Test
    void abandonsContractByApprovalAndTransfersIt() {
        // verifyStatus stays unset here, yet the type 1 URL request below is still expected to
        // succeed.
        student.setIdNo("110101199001011234");
        student.setAddress("北京市东城区");
        student.setCustomerId("fdd-" + user.getBizId());
        studentMapper.updateByPrimaryKeySelective(student);
        // The signed contract is inserted directly, bypassing the signing flow; it is the contract
        // that gets abandoned.
        OrderContract signed = signedContract();
        // Without this configuration abandonContract fails, as contractRulesRefuse shows; the
        // returned template id is quoted back in the approval callback below.
        String templateId = configAbandonApproval();

        AbandonContractReqDto abandonReq = new AbandonContractReqDto();
        abandonReq.setId(order.getOrderNo());
        abandonReq.setAbandonReason("报错班次");
        // abandonContract takes the order number and is expected to open an approval, setting
        // approveStatus 1 and storing the reason on the contract.
        orderContractService.abandonContract(abandonReq);
        OrderContract applied = orderContractMapper.selectByPrimaryKey(signed.getId());
        assertEquals(Integer.valueOf(1), applied.getApproveStatus());
        assertEquals("报错班次", applied.getAbandonReason());

        // 企微审批通过的回调经审批分发到合同
        ApprovalInfo approvalInfo = new ApprovalInfo();
        // The callback carries the approval number the service stored on the contract and the
        // configured template id, through which the approval service reaches the contract.
        // spStatus 2 must yield approveStatus 2 and contract status 4.
        approvalInfo.setSpNo(applied.getApproveNo());
        approvalInfo.setTemplateId(templateId);
        approvalInfo.setSpStatus(2);
        approvalService.handleUpdateApproveRecord(user.getCorpId(), user.getWeworkUserId(), 0, approvalInfo);
        OrderContract approved = orderContractMapper.selectByPrimaryKey(signed.getId());
        assertEquals(Integer.valueOf(2), approved.getApproveStatus());
        assertEquals(Integer.valueOf(4), approved.getStatus());

        // 学员打开链接生成废除合同，签署后原合同作废
        orderContractService.getUrl(getUrl(1));
        // A type 1 request after approval must create an abandon contract (contractType 2) that
        // points at the original contract id and becomes the current one, so the original's
        // isCurrent drops to 0.
        OrderContract abandonContract = current(order.getOrderNo());
        assertEquals(Integer.valueOf(2), abandonContract.getContractType());
        assertEquals(signed.getContractId(), abandonContract.getOriginContractId());
        assertEquals(Integer.valueOf(0), orderContractMapper.selectByPrimaryKey(signed.getId()).getIsCurrent());
        // Signing the abandon contract must set the original contract to status 2.
        orderContractService.handleContractStatus(status(abandonContract.getContractId(), 1));
        assertEquals(Integer.valueOf(2), orderContractMapper.selectByPrimaryKey(signed.getId()).getStatus());

        // A second fully paid order for the same student, with a different number, to receive the
        // contract.
        Order newOrder = order("CT2" + user.getBizId());
        TransferProtocolDto transferReq = new TransferProtocolDto();
        transferReq.setOriginOrderNo(order.getOrderNo());
        transferReq.setNewOrderNo(newOrder.getOrderNo());
        // transferProtocol moves the current contract, here the abandon contract, to the new
        // order; the original order is left with no current contract, so current() returns null.
        orderContractService.transferProtocol(transferReq);
        assertEquals(abandonContract.getId(), current(newOrder.getOrderNo()).getId());
        assertNull(current(order.getOrderNo()));
    }

    @Test
    void contractRulesRefuse() {
        // The seeded student has no ID number or address yet, so a type 1 URL request is refused
        // before anything else.
        assertEquals("身份证号、现居住址不能为空",
                assertThrows(BusinessException.class, () -> orderContractService.getUrl(getUrl(1))).getMessage());

        AbandonContractReqDto abandonReq = new AbandonContractReqDto();
        abandonReq.setId(order.getOrderNo());
        abandonReq.setAbandonReason("重复报名");
        // Order matters here. Before configAbandonApproval the template-naming check fails; once
        // the approval is configured, the next check finds no contract on the order.
        assertEquals("废除合同模板文本域命名不正确，请联系管理员先进行修正",
                assertThrows(BusinessException.class, () -> orderContractService.abandonContract(abandonReq)).getMessage());
        configAbandonApproval();
        assertEquals("订单还未生成合同无需废除",
                assertThrows(BusinessException.class, () -> orderContractService.abandonContract(abandonReq)).getMessage());

        // 审批驳回：只记审批状态，合同仍有效
        OrderContract signed = signedContract();
        // The approval number is written by hand so updateApproveStatus can find the contract by
        // it without running abandonContract.
        signed.setApproveNo("sp-ct-" + user.getBizId());
        orderContractMapper.updateByPrimaryKeySelective(signed);
        // Approval status 3 changes only approveStatus; the contract status stays at 1.
        orderContractService.updateApproveStatus(user.getCorpId(), signed.getApproveNo(), 3);
        OrderContract refused = orderContractMapper.selectByPrimaryKey(signed.getId());
        assertEquals(Integer.valueOf(3), refused.getApproveStatus());
        assertEquals(Integer.valueOf(1), refused.getStatus());

        // 已归档的合同不会被迟到的“已签署”回调改回
        orderContractService.handleContractStatus(status(signed.getContractId(), 3));
        // The archived status 3 arrives first, and status() sets isArchived 1 for it; the later
        // status 1 callback must not lower the stored status.
        orderContractService.handleContractStatus(status(signed.getContractId(), 1));
        assertEquals(Integer.valueOf(3), orderContractMapper.selectByPrimaryKey(signed.getId()).getStatus());

        TransferProtocolDto transferReq = new TransferProtocolDto();
        transferReq.setOriginOrderNo(order.getOrderNo());
        transferReq.setNewOrderNo("NONE" + user.getBizId());
        // Transferring to an order number that was never inserted is refused with this message.
        assertEquals("新订单不存在",
                assertThrows(BusinessException.class, () -> orderContractService.transferProtocol(transferReq)).getMessage());
    }

    /**
     * Inserts a fully paid order on protocol JM for the seeded student: total and paid 10,000,000,
     * no discount or price spread. The generated id is read back from the returned object.
     */
    private Order order(String orderNo) {
        Order newOrder = new Order();
        newOrder.setBizId(user.getBizId());
        newOrder.setCorpId(user.getCorpId());
        newOrder.setOrderNo(orderNo);
        newOrder.setStudentId(student.getId());
        newOrder.setProtocolCode("JM");
        newOrder.setTotalAmount(10_000_000L);
        newOrder.setPaidAmount(10_000_000L);
        newOrder.setDiscountAmount(0L);
        newOrder.setPriceSpreadAmount(0L);
        newOrder.setPayStatus(3);
        newOrder.setRefundStatus(1);
        orderMapper.insertSelective(newOrder);
        return newOrder;
    }

    /**
     * Inserts a current, signed (status 1) order contract directly, with contract id "C" plus the
     * biz id and an empty parameter map. The abandon and status tests thus start from a signed
     * state without the signing flow; every call uses the same contract id.
     */
    private OrderContract signedContract() {
        OrderContract contract = new OrderContract();
        contract.setBizId(user.getBizId());
        contract.setCorpId(user.getCorpId());
        contract.setOrderNo(order.getOrderNo());
        contract.setContractId("C" + user.getBizId());
        contract.setOriginContractId("");
        contract.setContractType(1);
        contract.setIsCurrent(1);
        contract.setUsedType(ORDER);
        contract.setStatus(1);
        contract.setSignTime("2025-01-01 09:00:00");
        contract.setParamMap("{}");
        orderContractMapper.insertSelective(contract);
        return contract;
    }

    /**
     * 废除合同模板的文本域已命名，企业配置了废除合同审批模板（交易系统的模板配置 + 企微模板详情）
     */
    private String configAbandonApproval() {
        // Names the text fields of the type 2 template with Conf.ABANDON_CONTRACT_KEYS for this
        // biz id; this clears the naming check in abandonContract.
        scrmContractService.nameTemplateKeys(user.getBizId(), 2, Conf.ABANDON_CONTRACT_KEYS);
        Setting setting = new Setting();
        setting.setCorpId(user.getCorpId());
        setting.setParamName("approveSecret");
        setting.setParamValue("approve-secret");
        settingMapper.insertSelective(setting);
        // The config and the detail share this type and template id, and the detail stores the
        // config's generated id, so the config must be inserted first.
        int templateType = FlowTemplateTypeEnum.ABANDON_CONTRACT_APPLY.getValue();
        FlowTemplateConfig config = new FlowTemplateConfig();
        config.setBizId(user.getBizId());
        config.setCorpId(user.getCorpId());
        config.setTemplateType(templateType);
        config.setTemplateId("tpl-abandon-" + user.getBizId());
        flowTemplateConfigMapper.insertSelective(config);
        TemplateDetailResp templateDetailResp = new TemplateDetailResp();
        templateDetailResp.setTemplateContent(new TemplateDetailResp.TemplateContent());
        // The template detail JSON lists two text controls titled 订单编号 and 废除原因, each with id
        // "Text-" plus its title, e.g. "Text-废除原因".
        templateDetailResp.getTemplateContent().setControls(Stream.of("订单编号", "废除原因").map(title -> {
            TextLang textLang = new TextLang();
            textLang.setText(title);
            Control control = new Control();
            control.setProperty(new Control.Property());
            control.getProperty().setId("Text-" + title);
            control.getProperty().setTitle(Collections.singletonList(textLang));
            return control;
        }).collect(Collectors.toList()));
        FlowTemplateDetail detail = new FlowTemplateDetail();
        detail.setCorpId(user.getCorpId());
        detail.setBizId(user.getBizId());
        detail.setTemplateType(templateType);
        detail.setTemplateId(config.getTemplateId());
        detail.setFlowTemplateConfigId(config.getId());
        detail.setTemplateInfo(JacksonUtil.obj2Str(templateDetailResp));
        flowTemplateDetailMapper.insertSelective(detail);
        // Returned so approval callbacks can quote the same template id.
        return config.getTemplateId();
    }

    /**
     * Reads the current contract of an order for this biz id and usedType ORDER; returns null when
     * the order has none, as after a transfer.
     */
    private OrderContract current(String orderNo) {
        return orderContractMapper.selectCurrentContractByBizIdAndOrderNoAndUsedType(user.getBizId(), orderNo, ORDER);
    }

    /**
     * Builds a contract request addressed by order number, not by row id.
     */
    private ContractCommonReqDto common() {
        ContractCommonReqDto reqDto = new ContractCommonReqDto();
        reqDto.setId(order.getOrderNo());
        reqDto.setUsedType(ORDER);
        return reqDto;
    }

    /**
     * Builds a student-facing URL request addressed by the SMS number; these tests use type 2 for
     * the order contract and type 1 for the abandon contract.
     */
    private GetUrlReqDto getUrl(int type) {
        GetUrlReqDto reqDto = new GetUrlReqDto();
        reqDto.setId(smsNum);
        reqDto.setType(type);
        return reqDto;
    }

    /**
     * Builds a contract status callback with both signer statuses set to 1 and a fixed sign time,
     * which contractList echoes back as the sign time.
     */
    private ContractStatusDto status(String contractId, int status) {
        ContractStatusDto statusDto = new ContractStatusDto();
        statusDto.setBizId(user.getBizId());
        statusDto.setContractId(contractId);
        statusDto.setStatus(status);
        statusDto.setCorpSignStatus(1);
        statusDto.setPersonalSignStatus(1);
        // The archived flag follows the status: status(id, 3) sends isArchived 1, while status(id,
        // 1) sends 0.
        statusDto.setIsArchived(status == 3 ? 1 : 0);
        statusDto.setSignTime("2025-01-02 10:00:00");
        return statusDto;
    }
}
