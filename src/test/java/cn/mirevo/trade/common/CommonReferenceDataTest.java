/*
 * Tests the reference data a corp starts with and the services built on it. Each test signs in a
 * new user whose corp and biz ids come from nanoTime, which keeps its rows apart from other tests'
 * rows; service calls then act for that user. The tests cover corp setup of roles, protocols,
 * product types and pay channels, run twice to show that repeating adds nothing. They also cover
 * product type rules, protocol templates and rules, users' biz units, pay channel addresses by
 * order or head office, bank account search, the mobile-mask setting, and code sequences.
 */
package cn.mirevo.trade.common;

import cn.mirevo.pay.business.enums.PayChannelType;
import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.common.dto.StrIdDto;
import cn.mirevo.trade.common.enums.OrgTypeEnum;
import cn.mirevo.trade.dal.common.dto.SimpleProductTypeDto;
import cn.mirevo.trade.dal.common.entity.BankAccount;
import cn.mirevo.trade.dal.common.entity.OrgPayChannel;
import cn.mirevo.trade.dal.common.entity.PayChannel;
import cn.mirevo.trade.dal.common.entity.Setting;
import cn.mirevo.trade.dal.common.mapper.CorpProtocolMapper;
import cn.mirevo.trade.dal.common.mapper.OrgPayChannelMapper;
import cn.mirevo.trade.dal.common.mapper.PayChannelMapper;
import cn.mirevo.trade.dal.common.mapper.SettingMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.sal.common.req.BankAccountListReqDto;
import cn.mirevo.trade.sal.common.req.BindOrUnbindTemplateReqDto;
import cn.mirevo.trade.sal.common.req.BizIdAndCorpIdDto;
import cn.mirevo.trade.sal.common.req.ClassNoReqDto;
import cn.mirevo.trade.sal.common.req.CourseNoReqDto;
import cn.mirevo.trade.sal.common.req.IdStatusReqDto;
import cn.mirevo.trade.sal.common.req.ProductCodeReqDto;
import cn.mirevo.trade.sal.common.req.ProductTypeAddReqDto;
import cn.mirevo.trade.sal.common.req.ProductTypeListReqDto;
import cn.mirevo.trade.sal.common.req.ProductTypeModReqDto;
import cn.mirevo.trade.sal.common.req.ProtocolListReqDto;
import cn.mirevo.trade.sal.common.req.SetUserBizUnitReqDto;
import cn.mirevo.trade.sal.common.resp.PayChannelRespDto;
import cn.mirevo.trade.sal.common.resp.ProductTypeRespDto;
import cn.mirevo.trade.sal.common.resp.ProtocolRespDto;
import cn.mirevo.trade.sal.common.resp.ProtocolRuleRespDto;
import cn.mirevo.trade.sal.common.service.CommonService;
import cn.mirevo.trade.sal.common.service.PayChannelService;
import cn.mirevo.trade.sal.common.service.ProductTypeService;
import cn.mirevo.trade.sal.common.service.ProtocolService;
import cn.mirevo.trade.sal.common.service.SequenceService;
import cn.mirevo.trade.sal.common.service.UserBizUnitService;
import com.google.common.collect.Sets;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.ScrmRoleService;
import com.kuaike.scrm.common.service.impl.NodeServiceStandIn;
import com.kuaike.scrm.common.utils.LoginUtils;
import org.junit.jupiter.api.Test;

import javax.annotation.Resource;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TradeTest
class CommonReferenceDataTest {

    @Resource
    private CommonService commonService;
    @Resource
    private NodeServiceStandIn nodeService;
    @Resource
    private ProtocolService protocolService;
    @Resource
    private ProductTypeService productTypeService;
    @Resource
    private PayChannelService payChannelService;
    @Resource
    private UserBizUnitService userBizUnitService;
    @Resource
    private SequenceService sequenceService;
    @Resource
    private ScrmRoleService scrmRoleService;
    @Resource
    private CorpProtocolMapper corpProtocolMapper;
    @Resource
    private PayChannelMapper payChannelMapper;
    @Resource
    private OrgPayChannelMapper orgPayChannelMapper;
    @Resource
    private OrderMapper orderMapper;
    @Resource
    private SettingMapper settingMapper;

    /**
     * Shared with the other test classes. Builds a user whose biz id, corp id, name and num all
     * come from one nanoTime, with the id kept below 1,000,000,000 by the modulo. It then sets the
     * user as current through LoginUtils, which is how later service calls without a user argument
     * know the corp.
     */
    static CurrentUserInfo signIn() {
        long n = System.nanoTime();
        CurrentUserInfo user = new CurrentUserInfo();
        user.setId(n % 1_000_000_000L);
        user.setBizId(n);
        user.setCorpId("corp-common-" + n);
        user.setName("staff-" + n);
        user.setNum("U" + n);
        LoginUtils.setCurrentUser(user);
        return user;
    }

    private static BizIdAndCorpIdDto corpOf(CurrentUserInfo user) {
        BizIdAndCorpIdDto dto = new BizIdAndCorpIdDto();
        dto.setBizId(user.getBizId());
        dto.setCorpId(user.getCorpId());
        return dto;
    }

    @Test
    void corpInitSetsUpRolesProtocolsProductTypesAndPayChannels() {
        CurrentUserInfo user = signIn();
        BizIdAndCorpIdDto corp = corpOf(user);
        // Each init runs twice; the exact counts below show the second round adds nothing.
        for (int i = 0; i < 2; i++) {
            commonService.initTradeSystemRoles(corp);
            protocolService.initCorpProtocol(corp);
            productTypeService.initProductType(corp);
            payChannelService.initPayChannelTypes(corp);
        }

        // Role setup gives the named role the branch-school org type.
        assertEquals(Integer.valueOf(OrgTypeEnum.BRANCH_SCHOOL.getValue()),
                scrmRoleService.getRoleOrgTypeByRoleName(user.getCorpId(), "招生主管"));
        Map<String, String> protocols = corpProtocolMapper.selectCodeAndNameByCorpId(user.getCorpId());
        // 55 protocols after two runs, and code F carries the name shown.
        assertEquals(55, protocols.size());
        assertEquals("非协议", protocols.get("F"));
        List<String> types = productTypeService.simpleList(new ProductTypeListReqDto()).stream()
                .map(SimpleProductTypeDto::getProductTypeCode).collect(Collectors.toList());
        // Init creates product types B and M, listed in that order.
        assertEquals(java.util.Arrays.asList("B", "M"), types);

        // Without an order to look up, the corp's 10 channels are listed.
        List<PayChannelRespDto> channels = payChannelService.simpleList(null);
        assertEquals(10, channels.size());
        PayChannel jsapi = payChannelMapper.selectPayByChannelType(user.getBizId(), PayChannelType.WEIXIN_JSAPI.getValue());
        assertEquals("微信JSAPI支付", jsapi.getName());
        // The JSAPI channel is found by biz id and type value, with wework online pay off.
        assertFalse(jsapi.getIsWeworkPayOnline());
        // The balance channel, looked up by name, has channel type 0.
        assertEquals(Integer.valueOf(0), payChannelService.getByCorpIdAndId(user.getCorpId(),
                payChannelMapper.selectIdByCorpIdAndName(user.getCorpId(), "结余")).getChannelType());
    }

    @Test
    void productTypesAreListedAddedEditedAndSwitched() {
        CurrentUserInfo user = signIn();
        // No init here, so the added type is the corp's only one.
        ProductTypeAddReqDto add = new ProductTypeAddReqDto();
        add.setProductTypeName("冲刺班");
        add.setProductTypeCode("C");
        productTypeService.add(add);

        ProductTypeListReqDto query = new ProductTypeListReqDto();
        PageDto page = new PageDto();
        page.setPageNum(1);
        page.setPageSize(10);
        query.setPageDto(page);
        List<ProductTypeRespDto> list = productTypeService.list(query);
        assertEquals(1, list.size());
        // The service wrote the total of 1 back into the page.
        assertEquals(Integer.valueOf(1), page.getCount());
        ProductTypeRespDto type = list.get(0);
        assertEquals("启用", type.getStatusDesc());
        assertEquals(user.getName(), type.getCreatorName());

        ProductTypeModReqDto mod = new ProductTypeModReqDto();
        mod.setId(type.getId());
        mod.setProductTypeName("冲刺精品班");
        mod.setRemark("改名");
        productTypeService.mod(mod);
        IdStatusReqDto disable = new IdStatusReqDto();
        disable.setId(type.getId());
        // isEnabled 0 disables the type. The status-0 list then shows the renamed type with its
        // remark, and the enabled simple list is empty.
        disable.setIsEnabled(0);
        productTypeService.enableOrDisable(disable);

        ProductTypeListReqDto disabled = new ProductTypeListReqDto();
        disabled.setStatus(0);
        List<ProductTypeRespDto> after = productTypeService.list(disabled);
        assertEquals("冲刺精品班", after.get(0).getProductTypeName());
        assertEquals("改名", after.get(0).getRemark());
        ProductTypeListReqDto enabled = new ProductTypeListReqDto();
        enabled.setStatus(1);
        assertTrue(productTypeService.simpleList(enabled).isEmpty());
    }

    @Test
    void productTypeRulesRefuseDuplicatesBadCodesAndSystemTypes() {
        CurrentUserInfo user = signIn();
        // Init supplies the system types, whose names and codes an added type may not reuse.
        productTypeService.initProductType(corpOf(user));
        ProductTypeAddReqDto add = new ProductTypeAddReqDto();
        add.setProductTypeName("笔试");
        add.setProductTypeCode("Z");
        assertThrows(IllegalArgumentException.class, () -> productTypeService.add(add), "name taken");
        add.setProductTypeName("直播课");
        add.setProductTypeCode("M");
        assertThrows(IllegalArgumentException.class, () -> productTypeService.add(add), "code taken");
        // A code must be a single upper-case letter, so two lower-case letters fail.
        add.setProductTypeCode("zz");
        assertThrows(IllegalArgumentException.class, () -> productTypeService.add(add), "one upper-case letter");
        add.setProductTypeCode("Z");
        productTypeService.add(add);

        List<SimpleProductTypeDto> all = productTypeService.simpleList(new ProductTypeListReqDto());
        Long systemId = all.stream().filter(t -> "B".equals(t.getProductTypeCode())).findFirst().get().getId();
        Long ownId = all.stream().filter(t -> "Z".equals(t.getProductTypeCode())).findFirst().get().getId();
        ProductTypeModReqDto mod = new ProductTypeModReqDto();
        mod.setId(systemId);
        mod.setProductTypeName("笔试课");
        // System types can be neither renamed nor disabled.
        assertThrows(BusinessException.class, () -> productTypeService.mod(mod), "system type is fixed");
        IdStatusReqDto disable = new IdStatusReqDto();
        disable.setId(systemId);
        disable.setIsEnabled(0);
        assertThrows(BusinessException.class, () -> productTypeService.enableOrDisable(disable));
        mod.setId(ownId);
        mod.setProductTypeName("面试");
        assertThrows(BusinessException.class, () -> productTypeService.mod(mod), "name of another type");
    }

    @Test
    void protocolsListRulesAndBindTemplates() {
        CurrentUserInfo user = signIn();
        protocolService.initCorpProtocol(corpOf(user));

        BindOrUnbindTemplateReqDto bind = new BindOrUnbindTemplateReqDto();
        bind.setProtocolCode("B");
        bind.setTemplateId("tpl-B");
        // Binds a contract template to protocol B in the signed-in corp.
        protocolService.bindOrUnbindTemplate(bind);
        Map<String, ProtocolRespDto> byCode = protocolService.list().stream()
                .collect(Collectors.toMap(ProtocolRespDto::getProtocolCode, p -> p));
        assertEquals("tpl-B", byCode.get("B").getTemplateId());
        assertFalse(byCode.get("F").getHasRule());
        assertTrue(byCode.get("X").getHasRule());
        // A null template id unbinds, and the stored id becomes an empty string, not null.
        bind.setTemplateId(null);
        protocolService.bindOrUnbindTemplate(bind);
        assertEquals("", corpProtocolMapper.selectByCorpIdAndCode(user.getCorpId(), "B").getContractTemplateId());
        // All 55 protocols show with no filter, and also when filtered to product type M.
        assertEquals(55, protocolService.simpleList(new ProtocolListReqDto()).size());
        ProtocolListReqDto forTypeM = new ProtocolListReqDto();
        forTypeM.setProductTypeCode("M");
        assertEquals(55, protocolService.simpleList(forTypeM).size(), "a protocol without a product type serves any");

        // B's rules come back in this order.
        List<ProtocolRuleRespDto> rules = protocolService.ruleDetail("B");
        assertEquals(java.util.Arrays.asList("未进面试退", "进面试", "未被录取退", "录取"),
                rules.stream().map(ProtocolRuleRespDto::getRuleDescription).collect(Collectors.toList()));
        // An unknown code gives an empty rule list, not an error.
        assertTrue(protocolService.ruleDetail("NOPE").isEmpty());

        // Signing in again switches to a corp with no protocol init, where binding fails.
        signIn();
        assertTrue(protocolService.list().isEmpty(), "a corp not set up has no protocols");
        assertThrows(BusinessException.class, () -> protocolService.bindOrUnbindTemplate(bind));
    }

    @Test
    void userBizUnitsAreSetReplacedAndRead() {
        CurrentUserInfo user = signIn();
        SetUserBizUnitReqDto req = new SetUserBizUnitReqDto();
        req.setUserId(7L);
        // The blank code is dropped, so only GK and SK are stored.
        req.setBizUnitCodes(Sets.newHashSet("GK", "SK", " "));
        userBizUnitService.setUserBizUnit(req);
        assertEquals(Sets.newHashSet("GK", "SK"), userBizUnitService.detail(req));

        // Setting again replaces the earlier codes rather than adding to them.
        req.setBizUnitCodes(Sets.newHashSet("JS"));
        userBizUnitService.setUserBizUnit(req);
        assertEquals(Sets.newHashSet("JS"), userBizUnitService.getBizUnitCodesByBizIdAndUserId(user.getBizId(), 7L));
        // Codes are kept per biz id, so another biz sees none for the same user id.
        assertTrue(userBizUnitService.getBizUnitCodesByBizIdAndUserId(user.getBizId() + 1, 7L).isEmpty());
        // A null set clears the user's codes.
        req.setBizUnitCodes(null);
        userBizUnitService.setUserBizUnit(req);
        assertTrue(userBizUnitService.detail(req).isEmpty());
    }

    @Test
    void payChannelsOfAnOrgAndBankAccounts() {
        CurrentUserInfo user = signIn();
        payChannelService.initPayChannelTypes(corpOf(user));
        Long cashId = payChannelMapper.selectIdByCorpIdAndName(user.getCorpId(), "现金");
        // One nanoTime serves as the channel URL's org id, the order's sign node and later the
        // root node id, which ties the three together.
        long signNodeId = System.nanoTime();
        OrgPayChannel orgPayChannel = new OrgPayChannel();
        orgPayChannel.setOrgId(signNodeId);
        orgPayChannel.setPayChannelId(cashId);
        orgPayChannel.setUrl("https://pay.example/cash");
        orgPayChannelMapper.insert(orgPayChannel);
        Order order = new Order();
        order.setBizId(user.getBizId());
        order.setCorpId(user.getCorpId());
        order.setOrderNo("PC" + signNodeId);
        order.setSignNodeId(signNodeId);
        order.setCreateTime(new Date());
        orderMapper.insertSelective(order);

        // Looked up by order number, channels take the URLs set for the order's sign node.
        // Channels with no URL set there get null.
        StrIdDto byOrder = new StrIdDto();
        byOrder.setId(order.getOrderNo());
        Map<String, PayChannelRespDto> channels = payChannelService.simpleList(byOrder).stream()
                .collect(Collectors.toMap(PayChannelRespDto::getName, c -> c));
        assertEquals("https://pay.example/cash", channels.get("现金").getUrl());
        assertNull(channels.get("银行转账").getUrl());
        // The Alipay mobile-site channel carries the matching PayChannelType value.
        assertEquals(Integer.valueOf(PayChannelType.ALIPAY_WAP.getValue()), channels.get("支付宝手机网站支付").getChannelType());
        // 无订单时取总部（根节点）的收款地址
        nodeService.addRootNode(user.getBizId(), signNodeId, "总部", "HQ");
        assertEquals("https://pay.example/cash", payChannelService.simpleList(null).stream()
                .filter(c -> "现金".equals(c.getName())).findFirst().get().getUrl());

        BankAccountListReqDto banks = new BankAccountListReqDto();
        // The bank name filter matches one account, with code CCB.
        banks.setBankName("建设");
        List<BankAccount> found = commonService.listBankAccount(banks);
        assertEquals(1, found.size());
        assertEquals("CCB", found.get(0).getBankCode());
        PageDto page = new PageDto();
        // Page 2 of size 5 holds 5 of the 12 accounts, and the total is written back into the
        // page.
        page.setPageNum(2);
        page.setPageSize(5);
        banks.setBankName(null);
        banks.setPageDto(page);
        assertEquals(5, commonService.listBankAccount(banks).size());
        assertEquals(Integer.valueOf(12), page.getCount());
    }

    @Test
    void mobileMaskingFollowsTheSettingOfTheBiz() {
        CurrentUserInfo user = signIn();
        // With no setting for the biz, masking is on.
        assertTrue(commonService.isNeedMaskMobile(user.getBizId()), "masked unless set");
        Setting setting = new Setting();
        setting.setBizId(user.getBizId());
        setting.setCorpId(user.getCorpId());
        setting.setParamName("isNeedMaskMobile");
        // Value 0 turns masking off. insertOrUpdate then rewrites the same setting to 1, which
        // turns masking back on.
        setting.setParamValue("0");
        settingMapper.insertOrUpdate(setting);
        assertFalse(commonService.isNeedMaskMobile(user.getBizId()));
        setting.setParamValue("1");
        settingMapper.insertOrUpdate(setting);
        assertTrue(commonService.isNeedMaskMobile(user.getBizId()));
    }

    @Test
    void sequencesNumberCodesPerPrefix() {
        CurrentUserInfo user = signIn();
        ProductCodeReqDto product = new ProductCodeReqDto();
        product.setBizId(user.getBizId());
        product.setCorpId(user.getCorpId());
        product.setBizUnitCode("GK");
        product.setExamTypeCode("SK");
        product.setProductTypeCode("B");
        product.setExamPeriod("2025");
        // A product code is biz unit, exam type, product type and period, then a three-digit
        // counter kept per prefix. GK+SK+B+2025 gives 001 then 002, and period 2026 starts a new
        // counter at 001.
        assertEquals("GKSKB2025001", sequenceService.genProductCode(product));
        assertEquals("GKSKB2025002", sequenceService.genProductCode(product));
        product.setExamPeriod("2026");
        assertEquals("GKSKB2026001", sequenceService.genProductCode(product));

        CourseNoReqDto course = new CourseNoReqDto();
        course.setBizId(user.getBizId());
        course.setCorpId(user.getCorpId());
        course.setProductCode("GKSKB2025001");
        course.setBranchSchoolCode("BJ");
        // A course number appends the branch school code and its own counter to the product code.
        assertEquals("GKSKB2025001BJ001", sequenceService.genCourseNo(course));

        ClassNoReqDto classNo = new ClassNoReqDto();
        classNo.setBizId(user.getBizId());
        classNo.setCorpId(user.getCorpId());
        classNo.setBizUnitCode("GK");
        classNo.setExamTypeCode("SK");
        classNo.setProductTypeCode("M");
        classNo.setExamPeriod("2025");
        classNo.setBranchSchoolCode("BJ");
        // A class number is C, then biz unit, exam type, product type, period, branch school and a
        // counter.
        assertEquals("CGKSKM2025BJ001", sequenceService.genClassNo(classNo));

        // Only the corp id changes while the biz id stays, and the 2026 counter starts again at
        // 001, so counters follow the corp.
        signIn();
        product.setCorpId(LoginUtils.getCurrentUser().getCorpId());
        assertEquals("GKSKB2026001", sequenceService.genProductCode(product), "each corp numbers its own codes");
        course.setProductCode(null);
        // A course number needs a product code, and null is refused as an illegal argument.
        assertThrows(IllegalArgumentException.class, () -> sequenceService.genCourseNo(course));
    }
}
