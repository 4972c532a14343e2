/*
 * Exercises the product service end to end against the database for one corp prepared by
 * setUpCorp: creating, listing, editing, copying, assigning subject units, moving through online
 * approval, batch status changes, deletion, spreadsheet export, protocol-rule and spec queries,
 * and the refusals the service raises. Each test builds requests with productReq and ruleReq from
 * the base class. It then reads stored rows back through the mappers to check what the service
 * wrote, not only what it returned. The lifecycle test calls configureApproval just before its
 * first go-online request, seeding the approval template, setting and director role holder for the
 * corp.
 */
package cn.mirevo.trade.product;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.common.dto.StrIdDto;
import cn.mirevo.trade.common.enums.FlowTemplateTypeEnum;
import cn.mirevo.trade.dal.common.entity.FlowTemplateConfig;
import cn.mirevo.trade.dal.common.entity.FlowTemplateDetail;
import cn.mirevo.trade.dal.common.entity.Setting;
import cn.mirevo.trade.dal.common.mapper.FlowTemplateConfigMapper;
import cn.mirevo.trade.dal.common.mapper.FlowTemplateDetailMapper;
import cn.mirevo.trade.dal.common.mapper.SettingMapper;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.entity.ProductProtocolRule;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dal.product.mapper.ProductProtocolRuleMapper;
import cn.mirevo.trade.sal.product.req.BatchUpdateStatusReqDto;
import cn.mirevo.trade.sal.product.req.ProductAddReqDto;
import cn.mirevo.trade.sal.product.req.ProductDelReqDto;
import cn.mirevo.trade.sal.product.req.ProductListReqDto;
import cn.mirevo.trade.sal.product.req.ProductModReqDto;
import cn.mirevo.trade.sal.product.req.ProductModStatusDto;
import cn.mirevo.trade.sal.product.req.ProductProtocolRuleAddReqDto;
import cn.mirevo.trade.sal.product.req.ProductSpecReqDto;
import cn.mirevo.trade.sal.product.req.SetSubjectUnitReqDto;
import cn.mirevo.trade.sal.product.resp.DownPayRuleDto;
import cn.mirevo.trade.sal.product.resp.ProductDetailRespDto;
import cn.mirevo.trade.sal.product.resp.ProductListRespDto;
import cn.mirevo.trade.sal.product.resp.ProductProtocolRuleRespDto;
import cn.mirevo.trade.sal.product.resp.ProductProtocolRuleSupplyRespDto;
import cn.mirevo.trade.sal.product.resp.ProductSpecRespDto;
import cn.mirevo.trade.sal.product.service.ProductProtocolRuleService;
import cn.mirevo.trade.sal.product.service.ProductSpecService;
import com.google.common.collect.Sets;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.scrm.common.service.impl.ScrmUserServiceStandIn;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import javax.annotation.Resource;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TradeTest
class ProductJobsTest extends ProductTestBase {

    @Resource
    private ProductProtocolRuleService productProtocolRuleService;
    @Resource
    private ProductSpecService productSpecService;
    @Resource
    private ProductMapper productMapper;
    @Resource
    private ProductProtocolRuleMapper productProtocolRuleMapper;
    @Resource
    private FlowTemplateConfigMapper flowTemplateConfigMapper;
    @Resource
    private FlowTemplateDetailMapper flowTemplateDetailMapper;
    @Resource
    private SettingMapper settingMapper;
    @Resource
    private CourseMapper courseMapper;
    /**
     * Used only by configureApproval, to register a holder of the director role.
     */
    @Resource
    private ScrmUserServiceStandIn scrmUserService;

    /**
     * Runs before each test, so every test starts from the corp state built by setUpCorp.
     */
    @BeforeEach
    void setUp() {
        setUpCorp();
    }

    /**
     * Walks one product through its whole life; later steps rely on the state left by earlier
     * ones, so the order of the steps matters.
     */
    @Test
    void manageProductsThroughApprovalToOnline() {
        String code = productService.add(productReq("省考笔试班"));
        // Codes are numbered per corp: the first product ends in 001 and the copy made below ends
        // in 002.
        assertEquals("GKSKB2025001", code);
        Product product = productMapper.queryByCorpAndCode(corpId, code);
        // A new product is stored with status 2, which the list shows as 下线, so every product
        // starts offline.
        assertEquals(Integer.valueOf(2), product.getStatus());

        ProductListReqDto listReq = new ProductListReqDto();
        listReq.setPageDto(page());
        List<ProductListRespDto> list = productService.list(listReq);
        assertEquals(1, list.size());
        // list writes the total row count back into the same PageDto that was passed in.
        assertEquals(Integer.valueOf(1), listReq.getPageDto().getCount());
        assertEquals("公考", list.get(0).getBizUnitName());
        assertEquals("下线", list.get(0).getStatusDesc());

        ProductModReqDto modReq = new ProductModReqDto();
        // Copies every matching field from a fresh add request, so the edit resends the full
        // product and differs only in the name and the first rule.
        org.springframework.beans.BeanUtils.copyProperties(productReq("省考笔试精品班"), modReq);
        modReq.setProductCode(code);
        // Index 0 is overwritten with the down-pay rule at 40_000_000; the refund rule is sent as
        // before, and the checks below show it still reads 50_000_000.
        modReq.getProductProtocolRuleAddReqDtos().set(0, ruleReq(downPayRule.getId(), 40_000_000L));
        productService.mod(modReq);
        ProductDetailRespDto detail = productService.detail(strId(code));
        assertEquals("省考笔试精品班", detail.getName());
        // No course refers to this product yet, so all of its fields stay editable.
        assertTrue(detail.getCanModAll());
        assertEquals(Collections.singleton(n), detail.getSubjectUnitIds());
        Map<Long, ProductProtocolRuleRespDto> rules = detail.getProductProtocolRuleRespDtos().stream()
                .collect(Collectors.toMap(ProductProtocolRuleRespDto::getId, r -> r));
        assertEquals(Long.valueOf(40_000_000L), rules.get(downPayRule.getId()).getAmount());
        assertEquals(Long.valueOf(50_000_000L), rules.get(refundRule.getId()).getAmount());

        ProductAddReqDto copyReq = productReq("省考笔试班-副本");
        // Subject units are cleared on the copy request, yet the copy still reports the origin's
        // set, so copy takes the units from the origin product.
        copyReq.setSubjectUnitIds(null);
        copyReq.setOriginProductCode(code);
        String copyCode = productService.copy(copyReq);
        assertEquals("GKSKB2025002", copyCode);
        assertEquals(Collections.singleton(n), productService.detail(strId(copyCode)).getSubjectUnitIds());

        SetSubjectUnitReqDto setReq = new SetSubjectUnitReqDto();
        setReq.setProductCode(copyCode);
        // setSubjectUnit replaces the whole set: the copy ends with exactly n + 1 and n + 2, and
        // the origin's id is no longer in it.
        setReq.setSubjectUnitIds(Sets.newHashSet(n + 1, n + 2));
        productService.setSubjectUnit(setReq);
        assertEquals(Sets.newHashSet(n + 1, n + 2), productService.detail(strId(copyCode)).getSubjectUnitIds());

        // 上线：产品主管发起企微审批，审批通过后上线
        configureApproval();
        // With approval configured, asking for status 1 does not go online at once: approveStatus
        // becomes 1 and status stays 2 until an approval result arrives.
        productService.modStatus(statusReq(code, 1));
        product = productMapper.queryByCorpAndCode(corpId, code);
        assertEquals(Integer.valueOf(1), product.getApproveStatus());
        assertEquals(Integer.valueOf(2), product.getStatus());
        // While an approval is pending, editing is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> productService.mod(modReq));
        // Passing result 2 for the stored approval number completes the request: approveStatus
        // becomes 2, status flips to 1 and an approval time is recorded.
        productService.updateApproveStatus(corpId, product.getApproveNo(), 2);
        product = productMapper.queryByCorpAndCode(corpId, code);
        assertEquals(Integer.valueOf(2), product.getApproveStatus());
        assertEquals(Integer.valueOf(1), product.getStatus());
        assertNotNull(product.getApproveTime());

        // Going back to status 2 takes effect directly, with no approval step in between.
        productService.modStatus(statusReq(code, 2));
        assertEquals(Integer.valueOf(2), productMapper.queryByCorpAndCode(corpId, code).getStatus());

        BatchUpdateStatusReqDto batchReq = new BatchUpdateStatusReqDto();
        batchReq.setProductCodes(Arrays.asList(code, copyCode));
        batchReq.setStatus(1);
        // The batch update sets status 1 on both codes, and the copy reads back as online right
        // away.
        productService.batchUpdateStatus(batchReq);
        assertEquals(Integer.valueOf(1), productMapper.queryByCorpAndCode(corpId, copyCode).getStatus());

        ProductDelReqDto delReq = new ProductDelReqDto();
        delReq.setProductCode(copyCode);
        productService.del(delReq);
        // Deletion removes the row outright, so the lookup by code returns null and the list,
        // reusing listReq, shows one product again.
        assertNull(productMapper.queryByCorpAndCode(corpId, copyCode));
        assertEquals(1, productService.list(listReq).size());
    }

    @Test
    void exportProductListAsXlsx() throws Exception {
        String code = productService.add(productReq("省考笔试班"));
        MockHttpServletResponse response = new MockHttpServletResponse();
        productService.export(new ProductListReqDto(), new MockHttpServletRequest(), response);

        assertTrue(response.getHeader("Content-disposition").contains(".xlsx"));
        byte[] bytes = response.getContentAsByteArray();
        // An xlsx file is a zip archive, so its first two bytes are 'P' and 'K'.
        assertEquals('P', bytes[0]);
        assertEquals('K', bytes[1]);
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(bytes))) {
            Sheet sheet = workbook.getSheet("产品列表");
            // getLastRowNum is zero-based: 1 means the header row plus one data row for the single
            // product.
            assertEquals(1, sheet.getLastRowNum());
            assertEquals("产品编号", sheet.getRow(0).getCell(0).getStringCellValue());
            Row row = sheet.getRow(1);
            assertEquals(code, row.getCell(0).getStringCellValue());
            assertEquals("省考笔试班", row.getCell(1).getStringCellValue());
            assertEquals("公考", row.getCell(5).getStringCellValue());
            // Column 13 is a numeric cell, compared with a tolerance of 0.001.
            assertEquals(10000.0, row.getCell(13).getNumericCellValue(), 0.001);
            // Column 20 joins the rule amounts into one text: the down-pay 30_000_000 shows as
            // 先交3000.0 and the refund 50_000_000 as 5000.0, so amounts appear divided by 10,000.
            assertEquals("先交3000.0/" + refundRule.getRuleDescription() + "5000.0", row.getCell(20).getStringCellValue());
        }
    }

    @Test
    void queryProtocolRulesAndSpecs() {
        ProductAddReqDto poolReq = productReq("赠送面试课");
        poolReq.setProtocolCode("F");
        // The pool product is added with no protocol rules at all.
        poolReq.setProductProtocolRuleAddReqDtos(null);
        String poolCode = productService.add(poolReq);

        // S 协议：未被录取赠送选课池（产品 + 两个规格）
        ProductAddReqDto supplyReq = productReq("赠课协议班");
        supplyReq.setProtocolCode("S");
        // The supply rule carries no amount; it lists the pool product and two specs instead.
        ProductProtocolRuleAddReqDto supply = ruleReq(supplyRule.getId(), null);
        supply.setProductCodes(Collections.singletonList(poolCode));
        ProductSpecReqDto spec = new ProductSpecReqDto();
        spec.setBizUnitCode("GK");
        spec.setExamTypeCode("SK");
        spec.setProductTypeCode("M");
        spec.setClassHour(4F);
        spec.setDays(1F);
        spec.setNights(1F);
        spec.setIsStay(0);
        ProductSpecReqDto spec2 = new ProductSpecReqDto();
        // spec2 is a property copy of spec that differs only in days, so the two specs can be told
        // apart by days 1 and 2.
        org.springframework.beans.BeanUtils.copyProperties(spec, spec2);
        spec2.setDays(2F);
        supply.setProductSpecs(Arrays.asList(spec, spec2));
        supplyReq.setProductProtocolRuleAddReqDtos(Collections.singletonList(supply));
        Product supplyProduct = productMapper.queryByCorpAndCode(corpId, productService.add(supplyReq));

        assertEquals(4, productProtocolRuleService.list(corpId, supplyProduct.getId(), "S").size());
        ProductProtocolRuleRespDto supplyResp = productProtocolRuleService.detail(corpId, supplyProduct.getId(), "S",
                supplyRule.getId());
        assertEquals(poolCode, supplyResp.getSimpleProductRespDtos().get(0).getProductCode());
        assertEquals(2, supplyResp.getProductSpecRespDtos().size());
        // detailOnlyAmount leaves the spec list null, while detail above filled in both specs.
        assertNull(productProtocolRuleService.detailOnlyAmount(corpId, supplyProduct.getId(), "S",
                supplyRule.getId()).getProductSpecRespDtos());
        ProductProtocolRuleSupplyRespDto supplyDetail = productProtocolRuleService.supplyDetail(supplyProduct.getId(),
                supplyRule.getId(), corpId);
        List<Long> specIds = supplyDetail.getProductSpecRespDtos().stream().map(ProductSpecRespDto::getId)
                .collect(Collectors.toList());
        // Each spec was stored as its own row, so the two ids differ.
        assertEquals(2, specIds.stream().distinct().count());
        List<ProductSpecRespDto> specs = productSpecService.queryByIds(specIds, corpId);
        // queryByIds returns the specs in the order they were added, days 1 then 2, and fills in
        // the business-unit name.
        assertEquals(Arrays.asList(1F, 2F), specs.stream().map(ProductSpecRespDto::getDays).collect(Collectors.toList()));
        assertEquals("公考", specs.get(0).getBizUnitName());
        // A product with only a supply rule has no down-pay rule, so getDownPayRule returns null.
        assertNull(productProtocolRuleService.getDownPayRule(corpId, supplyProduct.getId(), "S"));

        // X 协议：先交（定金规则）与退费金额
        Product product = productMapper.queryByCorpAndCode(corpId, productService.add(productReq("先交班")));
        // A default product keeps its down-pay amount of 30_000_000 as the first entry of
        // listOnlyAmount.
        assertEquals(Long.valueOf(30_000_000L), productProtocolRuleService.listOnlyAmount(corpId, product.getId(),
                protocolCode).get(0).getAmount());
        DownPayRuleDto downPay = productProtocolRuleService.getDownPayRule(corpId, product.getId(), protocolCode);
        assertEquals(downPayRule.getId(), downPay.getProtocolRuleId());
        // The down-pay rule is reported with action payment and the same amount as the list.
        assertEquals("payment", downPay.getAction());
        assertEquals(Long.valueOf(30_000_000L), downPay.getAmount());
        // getProductId2AmountRuleDesc builds the same text as export column 20, keyed by product
        // id.
        assertEquals("先交3000.0/" + refundRule.getRuleDescription() + "5000.0", productProtocolRuleService
                .getProductId2AmountRuleDesc(Collections.singleton(product.getId())).get(product.getId()));
    }

    @Test
    void productRulesRefuseWhatTheyMust() {
        // 先交金额不能大于学费合计，先交金额需大于等于定金
        ProductAddReqDto tooMuch = productReq("超额");
        tooMuch.getProductProtocolRuleAddReqDtos().set(0, ruleReq(downPayRule.getId(), 100_000_001L));
        // A first payment above the limit fails with BusinessException, while one below the
        // deposit fails with IllegalArgumentException, so the two checks raise different types.
        assertThrows(BusinessException.class, () -> productService.add(tooMuch));
        ProductAddReqDto belowFront = productReq("低于定金");
        belowFront.getProductProtocolRuleAddReqDtos().set(0, ruleReq(downPayRule.getId(), 9_999_999L));
        assertThrows(IllegalArgumentException.class, () -> productService.add(belowFront));

        // 未设置阶段科目不能上线；产品专员不能为新项目发起上线审批
        ProductAddReqDto noUnits = productReq("无科目");
        noUnits.setSubjectUnitIds(null);
        // Adding without subject units succeeds; the missing units only block going online.
        String noUnitsCode = productService.add(noUnits);
        BusinessException noUnitsError = assertThrows(BusinessException.class,
                () -> productService.modStatus(statusReq(noUnitsCode, 1)));
        assertTrue(noUnitsError.getMessage().contains("未设置阶段科目"));
        ProductAddReqDto newProject = productReq("新项目");
        newProject.setBizUnitCode("S");
        String newProjectCode = productService.add(newProject);
        // The role name on the current user is changed only for this call and restored right
        // after, so the later steps run as 产品主管.
        user.getCurRole().setRoleName("产品专员");
        assertThrows(IllegalArgumentException.class, () -> productService.modStatus(statusReq(newProjectCode, 1)));
        user.getCurRole().setRoleName("产品主管");
        // The refused request left approveStatus at 0, so no approval was started.
        assertEquals(Integer.valueOf(0), productMapper.queryByCorpAndCode(corpId, newProjectCode).getApproveStatus());

        // 被课程引用：不能删除，编辑只改部份字段（协议规则只换选课池）
        String code = productService.add(productReq("已开课"));
        Product product = productMapper.queryByCorpAndCode(corpId, code);
        // A course pointing at the product marks it as in use; deletion and full editing are then
        // refused.
        Course course = new Course();
        course.setCorpId(corpId);
        course.setBizId(n);
        course.setProductId(product.getId());
        course.setCourseCode(code + "C01");
        course.setStatus(2);
        courseMapper.insertSelective(course);
        ProductDelReqDto delReq = new ProductDelReqDto();
        delReq.setProductCode(code);
        assertThrows(BusinessException.class, () -> productService.del(delReq));
        ProductModReqDto modReq = new ProductModReqDto();
        org.springframework.beans.BeanUtils.copyProperties(productReq("已开课-改名"), modReq);
        modReq.setProductCode(code);
        modReq.setExamPeriod("2026");
        modReq.getProductProtocolRuleAddReqDtos().set(0, ruleReq(downPayRule.getId(), 40_000_000L));
        // The edit succeeds but applies only part of the request: the name changes, while the exam
        // period stays 2025 and the down-pay rule keeps its stored value.
        productService.mod(modReq);
        product = productMapper.queryByCorpAndCode(corpId, code);
        assertEquals("已开课-改名", product.getName());
        assertEquals("2025", product.getExamPeriod());
        ProductProtocolRule probe = new ProductProtocolRule();
        probe.setProductId(product.getId());
        probe.setProtocolRuleId(downPayRule.getId());
        // The rule value is stored as text, so the unchanged 30_000_000 reads back as the string
        // 30000000.
        assertEquals("30000000", productProtocolRuleMapper.selectOne(probe).getDataValue());
        // canModAll turns false once a course refers to the product.
        assertFalse(productService.detail(strId(code)).getCanModAll());
    }

    /**
     * Seeds online approval for the corp: a template config of type PRODUCT_ONLINE, its detail
     * holding a JSON control list titled 产品名称 and 学费合计, an approveSecret setting and a holder of
     * the 产品总监 role. Every row uses corpId and n, so this must run after setUpCorp.
     */
    private void configureApproval() {
        FlowTemplateConfig config = new FlowTemplateConfig();
        config.setCorpId(corpId);
        config.setBizId(n);
        config.setTemplateType(FlowTemplateTypeEnum.PRODUCT_ONLINE.getValue());
        config.setTemplateName("产品上线");
        config.setTemplateId("tpl-product-online");
        flowTemplateConfigMapper.insertSelective(config);
        FlowTemplateDetail template = new FlowTemplateDetail();
        template.setCorpId(corpId);
        template.setBizId(n);
        // The detail row links to the config through the id read back after insertSelective, so
        // the config has to be inserted first.
        template.setFlowTemplateConfigId(config.getId());
        template.setTemplateInfo("{\"templateContent\":{\"controls\":["
                + "{\"property\":{\"id\":\"c1\",\"title\":[{\"text\":\"产品名称\"}]}},"
                + "{\"property\":{\"id\":\"c2\",\"title\":[{\"text\":\"学费合计\"}]}}]}}");
        flowTemplateDetailMapper.insertSelective(template);
        Setting secret = new Setting();
        secret.setCorpId(corpId);
        secret.setBizId(n);
        secret.setParamName("approveSecret");
        secret.setParamValue("secret-" + n);
        settingMapper.insertSelective(secret);
        scrmUserService.addRoleHolder(corpId, "产品总监", "director-" + n);
    }

    /**
     * Builds a status-change request for one product code.
     */
    private static ProductModStatusDto statusReq(String code, int status) {
        ProductModStatusDto req = new ProductModStatusDto();
        req.setProductCode(code);
        req.setStatus(status);
        return req;
    }

    /**
     * Wraps a product code as the id that detail expects.
     */
    private static StrIdDto strId(String code) {
        StrIdDto dto = new StrIdDto();
        dto.setId(code);
        return dto;
    }

    /**
     * First page of up to ten rows, enough for the few products these tests create.
     */
    private static PageDto page() {
        PageDto pageDto = new PageDto();
        pageDto.setPageNum(1);
        pageDto.setPageSize(10);
        return pageDto;
    }
}
