/*
 * Exercises the discount services against a live trade context: creating, listing, editing,
 * disabling and approving discounts, the refusals of the discount check service, the date-driven
 * status job, and the offers and amounts for an order. Each test builds its own corp state through
 * corpReady or signIn, then drives the services with request DTOs from the small helpers below.
 * The current user lives in LoginUtils, so the tests switch it explicitly before each call whose
 * result depends on who is signed in. Rows are inserted straight through mappers where a test
 * needs a state the services would not produce on their own.
 */
package cn.mirevo.trade.fin;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.dal.common.entity.BizUnit;
import cn.mirevo.trade.dal.common.entity.ExamType;
import cn.mirevo.trade.dal.common.entity.Position;
import cn.mirevo.trade.dal.common.mapper.BizUnitMapper;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.common.mapper.PositionMapper;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.discount.entity.Discount;
import cn.mirevo.trade.dal.discount.entity.DiscountApplyScope;
import cn.mirevo.trade.dal.discount.mapper.DiscountMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.sal.common.req.BizIdAndCorpIdDto;
import cn.mirevo.trade.sal.common.service.CommonService;
import cn.mirevo.trade.sal.discount.dto.DiscountDto;
import cn.mirevo.trade.sal.discount.dto.req.ComponentDiscountCondition;
import cn.mirevo.trade.sal.discount.dto.req.DiscountAddReqDto;
import cn.mirevo.trade.sal.discount.dto.req.DiscountDetailReqDto;
import cn.mirevo.trade.sal.discount.dto.req.DiscountEnableDisableReqDto;
import cn.mirevo.trade.sal.discount.dto.req.DiscountForOrderDto;
import cn.mirevo.trade.sal.discount.dto.req.DiscountListReqDto;
import cn.mirevo.trade.sal.discount.dto.req.DiscountModReqDto;
import cn.mirevo.trade.sal.discount.dto.resp.DiscountDetailRespDto;
import cn.mirevo.trade.sal.discount.dto.resp.DiscountIdAndAmountDto;
import cn.mirevo.trade.sal.discount.dto.resp.DiscountListForAddOrderReqDto;
import cn.mirevo.trade.sal.discount.dto.resp.DiscountListRespDto;
import cn.mirevo.trade.sal.discount.service.DiscountCheckService;
import cn.mirevo.trade.sal.discount.service.DiscountService;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.impl.NodeServiceStandIn;
import com.kuaike.scrm.common.utils.LoginUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import javax.annotation.Resource;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * FinTestBase supplies signIn, student, order, courseOf, next and the order mappers used below
 * without being declared here.
 */
@TradeTest
class FinDiscountTest extends FinTestBase {

    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000 = 86,400,000), used to place validity windows
     * relative to now or to the start of today.
     */
    private static final long DAY = 86_400_000L;

    @Resource
    private DiscountService discountService;
    @Resource
    private NodeServiceStandIn nodeService;
    @Resource
    private DiscountCheckService discountCheckService;
    @Resource
    private CommonService commonService;
    @Resource
    private DiscountMapper discountMapper;
    @Resource
    private BizUnitMapper bizUnitMapper;
    @Resource
    private ExamTypeMapper examTypeMapper;
    @Resource
    private ProductMapper productMapper;
    @Resource
    private CourseMapper courseMapper;
    @Resource
    private PositionMapper positionMapper;

    /**
     * A staff user of a corp with the trade roles, the project "BU", the exam type "GK" and the discount approval set up.
     */
    private CurrentUserInfo corpReady(String roleName) {
        // The returned user supplies the bizId and corpId for every row below. The codes BU and GK
        // inserted here are the same ones req() puts on each add request, so discounts created
        // later resolve to the names 公考 and 国考 that the tests assert.
        CurrentUserInfo user = signIn(roleName);
        BizIdAndCorpIdDto corp = new BizIdAndCorpIdDto();
        corp.setBizId(user.getBizId());
        corp.setCorpId(user.getCorpId());
        commonService.initTradeSystemRoles(corp);
        BizUnit bizUnit = new BizUnit();
        bizUnit.setCorpId(user.getCorpId());
        bizUnit.setBizUnitCode("BU");
        bizUnit.setBizUnitName("公考");
        bizUnit.setStatus(1);
        bizUnitMapper.insertSelective(bizUnit);
        ExamType examType = new ExamType();
        examType.setCorpId(user.getCorpId());
        examType.setExamTypeCode("GK");
        examType.setExamTypeName("国考");
        examTypeMapper.insertSelective(examType);
        // The approval template is registered after the roles exist;
        // managesDiscountsAndTheirApproval later reads an approve number and status from a
        // discount added on top of this setup.
        approvalTemplate(user, 5, "优惠条件", "考试类型");
        return user;
    }

    /**
     * Builds an add request valid from now for ten days, so the discount is already in force when
     * listed. Type, condition, way and amount pass through unchanged, and the name is 优惠 followed
     * by the type, e.g. 优惠3 for type 3.
     */
    private static DiscountAddReqDto req(int type, String condition, int way, long amount) {
        DiscountAddReqDto reqDto = new DiscountAddReqDto();
        reqDto.setBizUnitCode("BU");
        reqDto.setDiscountName("优惠" + type);
        reqDto.setType(type);
        reqDto.setCondition(condition);
        reqDto.setValidateDateStart(new Date());
        reqDto.setValidateDateEnd(new Date(System.currentTimeMillis() + 10 * DAY));
        reqDto.setWay(way);
        reqDto.setAmount(amount);
        reqDto.setExamTypeCode("GK");
        return reqDto;
    }

    /**
     * Lists the first page of up to 20 discounts visible to the current LoginUtils user; null is
     * passed where every discount is wanted, 0 and 1 where the disable step checks each side of
     * the filter.
     */
    private List<DiscountListRespDto> list(Integer isEnabled) {
        DiscountListReqDto reqDto = new DiscountListReqDto();
        reqDto.setPageDto(page());
        reqDto.setIsEnabled(isEnabled);
        return discountService.list(reqDto);
    }

    private static PageDto page() {
        PageDto pageDto = new PageDto();
        pageDto.setPageNum(1);
        pageDto.setPageSize(20);
        return pageDto;
    }

    /**
     * Re-reads one discount by number on each call, so assertions see the effect of the preceding
     * mod or approval.
     */
    private DiscountDetailRespDto detail(String discountNo) {
        DiscountDetailReqDto reqDto = new DiscountDetailReqDto();
        reqDto.setDiscountNo(discountNo);
        return discountService.detail(reqDto);
    }

    @Test
    void managesDiscountsAndTheirApproval() {
        // The consultant is signed in against the manager, and the test relies on both sharing the
        // corp: the consultant later sees the discount the manager shares with it.
        CurrentUserInfo manager = corpReady("营销主管");
        CurrentUserInfo consultant = signIn("课程顾问（总部）", manager);
        // Signing in the consultant changed the current user, so the manager is set back before
        // the add runs as the manager.
        LoginUtils.setCurrentUser(manager);

        DiscountAddReqDto add = req(1, "1", 1, 500L);
        // Branch school 7 limits the discount's scope, which is why getApplyScope is true below;
        // the share list names the consultant so the consultant's list includes this discount
        // later.
        add.setBranchSchoolIds(Sets.newHashSet(7L));
        add.setShareUserIds(Lists.newArrayList(consultant.getId()));
        discountService.add(add);
        List<DiscountListRespDto> discounts = list(null);
        assertEquals(1, discounts.size());
        DiscountListRespDto listed = discounts.get(0);
        assertEquals("任意付费课程老学员", listed.getCondition());
        // A discount whose window starts now lists with status 2, the same value
        // updateDiscountStatus gives a started discount in switchesDiscountStatusByDate.
        assertEquals(Integer.valueOf(2), listed.getStatus());
        assertEquals("公考", listed.getBizUnitName());
        assertEquals("国考", listed.getExamTypeName());
        assertTrue(listed.getApplyScope());

        // The branch-school nodes are registered only after the add, so the add does not need
        // them; detail resolves school 7 through this tree and joins root and child names with a
        // slash.
        nodeService.addRootNode(manager.getBizId(), 1L, "总部", "HQ");
        nodeService.addNode(manager.getBizId(), 7L, "成都分校", "CD");
        DiscountDetailRespDto detail = detail(listed.getDiscountNo());
        assertEquals("任意付费课程老学员", detail.getConditionStr());
        assertEquals("总部/成都分校", detail.getBranchSchools().get(0).getName());
        assertEquals(Collections.singleton(consultant.getId()), detail.getShareUserId2Name().keySet());

        DiscountModReqDto mod = new DiscountModReqDto();
        // Spring's copyProperties fills the mod request from a fresh add request with condition 2
        // and amount 800, copying each property whose name matches; number, name and share list
        // are then set on top, so sharing survives the edit.
        org.springframework.beans.BeanUtils.copyProperties(req(1, "2", 1, 800L), mod);
        mod.setDiscountNo(listed.getDiscountNo());
        mod.setDiscountName("笔试老学员立减");
        mod.setShareUserIds(add.getShareUserIds());
        discountService.mod(mod);
        detail = detail(listed.getDiscountNo());
        assertEquals("笔试老学员立减", detail.getDiscountName());
        assertEquals(Long.valueOf(800L), detail.getAmount());
        assertEquals("2", detail.getCondition());

        DiscountEnableDisableReqDto disable = new DiscountEnableDisableReqDto();
        disable.setDiscountNo(listed.getDiscountNo());
        disable.setIsEnabled(0);
        // Disabling moves the discount from the enabled filter to the disabled one: list(0) now
        // holds it and list(1) is empty.
        discountService.enableOrDisable(disable);
        assertEquals(1, list(0).size());
        assertEquals(0, list(1).size());

        // 特殊优惠由课程顾问申请，营销总监、产品总监审批
        signIn("营销总监", manager);
        // Both director roles are signed in before the request, then the consultant is made
        // current so the add runs as the consultant.
        signIn("产品总监", manager);
        LoginUtils.setCurrentUser(consultant);
        // The condition is null here; the mobile and student name tie the discount to one student
        // and come back on the list row.
        DiscountAddReqDto special = req(7, null, 1, 2000L);
        special.setMobile("13800138000");
        special.setStudentName("张三");
        discountService.add(special);
        // 顾问看得到共享给他的优惠和自己建的特殊优惠
        List<DiscountListRespDto> consultantList = list(null);
        assertEquals(2, consultantList.size());
        // The stream picks the type 7 row; get() fails the test if no such row was listed.
        DiscountListRespDto applied = consultantList.stream().filter(d -> d.getType() == 7).findFirst().get();
        // Approve status is 1 right after the add, before any decision is fed back.
        assertEquals(Integer.valueOf(1), applied.getApproveStatus());
        assertEquals("13800138000", applied.getMobile());

        // Feeding status 2 back by approve number changes what detail reports, which shows the
        // status is stored against that number.
        discountService.updateApproveStatus(consultant.getCorpId(), applied.getApproveNo(), 2);
        assertEquals(Integer.valueOf(2), detail(applied.getDiscountNo()).getApproveStatus());
    }

    @Test
    void discountRulesRefuseWhatTheyMust() {
        // The refusals below are matched on a fragment of the BusinessException message, so
        // rewording any of those messages breaks these checks.
        CurrentUserInfo manager = corpReady("营销主管");
        String corpId = manager.getCorpId();

        // 角色权限
        signIn("总部财务", manager);
        // Signed in as 总部财务, which is not allowed to create a type 7 discount, so the add must be
        // refused.
        DiscountAddReqDto special = req(7, null, 1, 100L);
        special.setMobile("13800138000");
        special.setStudentName("张三");
        assertRefuses("特殊优惠只能由", () -> discountService.add(special));
        signIn("教务员", manager);
        // The 教务员 role may not create a type 3 discount, so the role check covers ordinary types
        // as well.
        assertRefuses("当前角色无权限新建该类型的优惠", () -> discountService.add(req(3, "全款", 1, 100L)));

        // 已被使用的优惠不能改优惠值
        LoginUtils.setCurrentUser(manager);
        discountService.add(req(3, "全款", 1, 100L));
        String usedNo = list(null).get(0).getDiscountNo();
        // plusOneSaleCount raises the sale count of the discount named by number, which is what
        // makes it count as used; the mod then changes only the amount, from 100 to 300, and is
        // refused.
        discountService.plusOneSaleCount(corpId, Lists.newArrayList(new DiscountDto(null, usedNo, null)));
        DiscountModReqDto mod = new DiscountModReqDto();
        org.springframework.beans.BeanUtils.copyProperties(req(3, "全款", 1, 300L), mod);
        mod.setDiscountNo(usedNo);
        assertRefuses("已被引用的优惠不能编辑优惠值", () -> discountService.mod(mod));

        // 定金须与产品定金相等
        assertRefuses("定金优惠的定金金额需与产品设置的定金金额相等",
                () -> discountCheckService.validateFrontMoneyDiscount("3000", 2000L));
        // The condition string 3000 is compared with the product's front money: 2000 is refused,
        // an equal 3000 passes.
        assertDoesNotThrow(() -> discountCheckService.validateFrontMoneyDiscount("3000", 3000L));

        // 指定学员优惠只给指定手机号
        DiscountAddReqDto fullAmount = req(4, null, 1, 100L);
        fullAmount.setMobile("13900139000");
        fullAmount.setStudentName("李四");
        discountService.add(fullAmount);
        // The type 4 discount is found by number in the list and its id is read through the
        // mapper, since the check takes an id.
        Long fullAmountId = discountMapper.selectByCorpIdAndDiscountNos(corpId,
                list(null).stream().filter(d -> d.getType() == 4).map(DiscountListRespDto::getDiscountNo)
                        .collect(Collectors.toList())).get(0).getId();
        // This mobile differs from the one set on the discount only in its last digit, which is
        // enough to refuse.
        assertRefuses("该学员不能享受该全额优惠",
                () -> discountCheckService.validateCertainStudentDiscount(fullAmountId, "13900139001", corpId, "全额优惠"));
        assertDoesNotThrow(() -> discountCheckService.validateCertainStudentDiscount(fullAmountId, "13900139000", corpId, "全额优惠"));

        // 老学员：不是学员、历史付款不足 500 元、没买过要求的产品类型
        Discount oldStudent = new Discount();
        // An entity built only in memory is passed in; condition 3 drives the three refusals and
        // condition 2 the final pass.
        oldStudent.setDiscountCondition("3");
        // A mobile with no student behind it fails the first rule.
        assertRefuses("该学员不是老学员", () -> discountCheckService.validateOldStudentDiscount(oldStudent, corpId, "13700000000", null));
        Student student = student(manager, "王五");
        // One paid order of 4_000_000 for a product of type B is still refused on the
        // payment-total rule.
        paidOrder(manager, student, 4_000_000L, "B");
        assertRefuses("历史付款金额不足500元",
                () -> discountCheckService.validateOldStudentDiscount(oldStudent, corpId, student.getMobile(), null));
        // A second order lifts the total to 6_000_000, past the amount rule, so the refusal moves
        // on to the product-type rule of condition 3.
        paidOrder(manager, student, 2_000_000L, "B");
        assertRefuses("未购买过面试产品",
                () -> discountCheckService.validateOldStudentDiscount(oldStudent, corpId, student.getMobile(), null));
        oldStudent.setDiscountCondition("2");
        // Condition 2 is met by the same history, so the same student passes.
        assertDoesNotThrow(() -> discountCheckService.validateOldStudentDiscount(oldStudent, corpId, student.getMobile(), null));

        // 状元优惠：国考职位的进面分数不得低于最低分
        Position position = new Position();
        position.setCorpId(corpId);
        position.setNum("P" + next());
        position.setExamTypeCode("GK");
        position.setLowestScore(600_000L);
        position.setIsDeleted(0);
        positionMapper.insertSelective(position);
        String positionNum = position.getNum();
        // An unknown position number is refused before any score is compared.
        assertRefuses("职位id参数不合法", () -> discountCheckService.validateNumberOneScholarDiscount(corpId, "nope", "A1", 70F));
        // Against the position's lowestScore of 600_000, a score of 55 is refused and 65 passes.
        assertRefuses("进面分数小于该职位的进面最低分数",
                () -> discountCheckService.validateNumberOneScholarDiscount(corpId, positionNum, "A1", 55F));
        assertDoesNotThrow(() -> discountCheckService.validateNumberOneScholarDiscount(corpId, positionNum, "A1", 65F));

        // 适用范围：开课分校、产品
        Product product = new Product();
        // The product is never inserted; checkApplyScope is given only this object, whose id 11 is
        // compared with the scopes.
        product.setId(11L);
        // Scopes keyed by discount id: discount 1 has one business type 1 entry for id 7, discount
        // 2 one business type 2 entry for id 12.
        Map<Long, List<DiscountApplyScope>> scopes = ImmutableMap.of(1L, Lists.newArrayList(scope(1, 7L)),
                2L, Lists.newArrayList(scope(2, 12L)));
        // Discount 1 is refused for school 8 and accepted for school 7; discount 2 is refused
        // because its product scope names 12, not 11.
        assertRefuses("开课分校不包含", () -> discountCheckService.checkApplyScope(scopes, 1L, 8L, product, corpId));
        assertDoesNotThrow(() -> discountCheckService.checkApplyScope(scopes, 1L, 7L, product, corpId));
        assertRefuses("适用的产品中不包含该产品", () -> discountCheckService.checkApplyScope(scopes, 2L, 7L, product, corpId));

        // 组合优惠逐项校验
        DiscountAddReqDto component = req(9, null, 1, 100L);
        ComponentDiscountCondition frontMoney = new ComponentDiscountCondition();
        frontMoney.setType(2);
        frontMoney.setCondition("3000");
        // A single component condition of type 2 with condition 3000, the same shape
        // validateFrontMoneyDiscount checked above.
        component.setComponentConditions(Lists.newArrayList(frontMoney));
        discountService.add(component);
        Discount componentDiscount = discountMapper.selectByCorpIdAndDiscountNos(corpId,
                list(null).stream().filter(d -> d.getType() == 9).map(DiscountListRespDto::getDiscountNo)
                        .collect(Collectors.toList())).get(0);
        DiscountForOrderDto forOrder = new DiscountForOrderDto();
        // The component check applies the front-money rule to its condition: 2000 is refused with
        // that rule's message and 3000 passes, with an empty DiscountForOrderDto.
        assertRefuses("定金优惠的定金金额", () -> discountCheckService.validateComponentDiscount(componentDiscount, corpId, forOrder, 2000L));
        assertDoesNotThrow(() -> discountCheckService.validateComponentDiscount(componentDiscount, corpId, forOrder, 3000L));
    }

    private static DiscountApplyScope scope(int businessType, Long dataId) {
        DiscountApplyScope scope = new DiscountApplyScope();
        scope.setBusinessType(businessType);
        scope.setBusinessDataId(dataId);
        return scope;
    }

    /**
     * Asserts a BusinessException whose message contains the fragment; the actual message is
     * passed as the failure text, so a mismatch shows what was thrown.
     */
    private static void assertRefuses(String message, Executable call) {
        BusinessException e = assertThrows(BusinessException.class, call);
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    /**
     * A paid order of the student for a product of the given type.
     */
    private void paidOrder(CurrentUserInfo user, Student student, long paid, String productTypeCode) {
        // Each paid order gets its own product, so its productTypeCode decides which product type
        // the student has bought.
        Product product = new Product();
        product.setCorpId(user.getCorpId());
        product.setProductCode("PC" + next());
        product.setProductTypeCode(productTypeCode);
        productMapper.insertSelective(product);
        // The order is marked paid with payStatus 3 and its course is pointed at the new product,
        // giving the old-student check both the paid amount and the product type.
        Order order = order(user, student);
        order.setPaidAmount(paid);
        order.setPayStatus(3);
        orderMapper.updateByPrimaryKeySelective(order);
        OrderCourse course = courseOf(order);
        course.setProductId(product.getId());
        orderCourseMapper.updateByPrimaryKeySelective(course);
    }

    @Test
    void switchesDiscountStatusByDate() throws InterruptedException {
        CurrentUserInfo user = signIn("营销主管");
        // Windows are set from the start of today, so the started discount begins exactly at
        // today.
        long today = cn.mirevo.trade.common.utils.DateUtil.getStartTime();
        // Expired ended yesterday, started runs from today, future begins in two days; their
        // statuses before the job are 2, 1 and 1.
        Discount expired = discount(user, today - 10 * DAY, today - DAY, 2);
        Discount started = discount(user, today, today + 5 * DAY, 1);
        Discount future = discount(user, today + 2 * DAY, today + 5 * DAY, 1);

        // 定时任务在调度线程上运行，线程上无登录用户
        Thread scheduler = new Thread(discountService::updateDiscountStatus);
        scheduler.start();
        scheduler.join();

        // The expired discount moves from 2 to 3, the started one from 1 to 2, and the future one
        // stays 1.
        assertEquals(Integer.valueOf(3), discountMapper.selectByPrimaryKey(expired.getId()).getStatus());
        assertEquals(Integer.valueOf(2), discountMapper.selectByPrimaryKey(started.getId()).getStatus());
        assertEquals(Integer.valueOf(1), discountMapper.selectByPrimaryKey(future.getId()).getStatus());
    }

    /**
     * Inserts a type 3 discount with pid 0 straight through the mapper, bypassing
     * DiscountService.add so any status and window can be set up front.
     */
    private Discount discount(CurrentUserInfo user, long start, long end, int status) {
        Discount discount = new Discount();
        discount.setBizId(user.getBizId());
        discount.setCorpId(user.getCorpId());
        discount.setPid(0L);
        discount.setDiscountNo("DN" + next());
        discount.setType(3);
        discount.setValidateDateStart(new Date(start));
        discount.setValidateDateEnd(new Date(end));
        discount.setStatus(status);
        discount.setIsDeleted(0);
        discountMapper.insertSelective(discount);
        return discount;
    }

    @Test
    void offersDiscountsForAnOrder() {
        CurrentUserInfo user = corpReady("营销主管");
        Product product = new Product();
        product.setCorpId(user.getCorpId());
        product.setProductCode("PC" + next());
        product.setFrontMoney(3000L);
        productMapper.insertSelective(product);
        // The course sits at branch school 8 and belongs to a product with front money 3000.
        Course course = new Course();
        course.setCorpId(user.getCorpId());
        course.setCourseCode("C" + next());
        course.setProductId(product.getId());
        course.setBranchSchoolId(8L);
        course.setStatus(1);
        courseMapper.insertSelective(course);

        // The type 2 discount's condition 3000 equals the product's front money and it has no
        // branch-school limit; the type 3 one is limited to school 7.
        discountService.add(req(2, "3000", 1, 500L));
        DiscountAddReqDto otherSchool = req(3, "全款", 2, 90000L);
        otherSchool.setBranchSchoolIds(Sets.newHashSet(7L));
        discountService.add(otherSchool);

        DiscountListForAddOrderReqDto reqDto = new DiscountListForAddOrderReqDto();
        reqDto.setPageDto(page());
        reqDto.setCourseCode(course.getCourseCode());
        // Both discounts are offered for the course, but only the type 2 one can be selected; the
        // other is scoped to school 7 while the course is at school 8.
        List<DiscountListRespDto> offered = discountService.listForAddOrder(reqDto);
        assertEquals(2, offered.size());
        DiscountListRespDto frontMoney = offered.stream().filter(d -> d.getType() == 2).findFirst().get();
        DiscountListRespDto rebate = offered.stream().filter(d -> d.getType() == 3).findFirst().get();
        assertEquals(Integer.valueOf(1), frontMoney.getIsCanSelect());
        assertEquals(Integer.valueOf(0), rebate.getIsCanSelect());

        // The component types come back in this fixed order.
        assertEquals(Lists.newArrayList("老学员优惠", "定金优惠", "全款优惠", "团报优惠", "状元优惠", "特殊优惠"),
                discountService.getComponentDiscountTypes().stream().map(t -> t.getName()).collect(Collectors.toList()));

        // 先直减 500，再对剩余 9500 打 9 折
        Map<String, DiscountIdAndAmountDto> amounts = discountService.getDiscountIdAndAmount(user.getCorpId(),
                Lists.newArrayList(frontMoney.getDiscountNo(), rebate.getDiscountNo()), 10000L);
        // Worked: 10000 − 500 = 9500, and 10 percent of 9500 is 950; the fixed reduction is taken
        // first and the rebate is computed on what remains, not on 10000.
        assertEquals(Long.valueOf(500L), amounts.get(frontMoney.getDiscountNo()).getDiscountAmount());
        assertEquals(Long.valueOf(950L), amounts.get(rebate.getDiscountNo()).getDiscountAmount());
        // The result is keyed by discount number and also carries each discount's id.
        assertEquals(frontMoney.getId(), amounts.get(frontMoney.getDiscountNo()).getDiscountId());

        // After one plusOneSaleCount the type 2 discount shows a sale count of 1, while both
        // numbers are still found by getByCorpIdAndDiscountNos.
        discountService.plusOneSaleCount(user.getCorpId(), Lists.newArrayList(new DiscountDto(null, frontMoney.getDiscountNo(), null)));
        List<Discount> byNos = discountService.getByCorpIdAndDiscountNos(user.getCorpId(),
                Lists.newArrayList(frontMoney.getDiscountNo(), rebate.getDiscountNo()));
        assertEquals(2, byNos.size());
        assertEquals(Integer.valueOf(1), byNos.stream().filter(d -> d.getType() == 2).findFirst().get().getSaleCount());
    }
}
