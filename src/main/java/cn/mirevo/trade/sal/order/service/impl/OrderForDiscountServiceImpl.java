/*
 * Manages orders in which a student buys a front-money discount: it lists them with filters and
 * permission scopes, creates them, starts payment through the pay service, records payment
 * success, and pushes orders, payment records and events to the customer center. add inserts the
 * order as unpaid; getSimpleInfo and pay then start collection, and handlePaySucceed marks it
 * paid, adds to the discount's sale count and reports it to finance. Customer-center syncs run
 * after the local writes and their exceptions are only logged, so a failed sync does not undo the
 * order. The permissionPrefix property is sent as the source of every customer-center request, and
 * syncToCustomer and syncEventToCustomer replay existing orders in pages of 50.
 */
package cn.mirevo.trade.sal.order.service.impl;

import cn.mirevo.customer.center.dto.req.CustomerEventReq;
import cn.mirevo.customer.center.dto.req.event.EventData;
import cn.mirevo.customer.center.dto.req.event.EventModule;
import cn.mirevo.customer.center.dto.req.order.OrderRecordReq;
import cn.mirevo.customer.center.dto.req.order.OrderReq;
import cn.mirevo.customer.center.dto.req.order.SetOrderPayStatusReq;
import cn.mirevo.customer.center.enums.EventType;
import cn.mirevo.customer.center.enums.ModuleType;
import cn.mirevo.customer.center.enums.RefundStatusEnum;
import cn.mirevo.customer.center.service.CcCustomerEventService;
import cn.mirevo.customer.center.service.CcCustomerOrderService;
import cn.mirevo.trade.common.dto.StrIdDto;
import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.CommonStatusEnum;
import cn.mirevo.trade.common.enums.DiscountStatusEnum;
import cn.mirevo.trade.common.enums.DiscountTypeEnum;
import cn.mirevo.trade.common.enums.DiscountWayEnum;
import cn.mirevo.trade.common.enums.OldStudentTypeEnum;
import cn.mirevo.trade.common.enums.PayRecordBusinessTypeEnum;
import cn.mirevo.trade.common.enums.PayStatusEnum;
import cn.mirevo.trade.common.enums.RefundWayEnum;
import cn.mirevo.trade.common.enums.SexEnum;
import cn.mirevo.trade.common.utils.IdGen;
import cn.mirevo.trade.common.utils.PayStatus2CustomerUtil;
import cn.mirevo.trade.common.utils.RedisDistributedLock;
import cn.mirevo.trade.dal.common.entity.BizUnit;
import cn.mirevo.trade.dal.common.entity.ExamType;
import cn.mirevo.trade.dal.common.entity.PayChannel;
import cn.mirevo.trade.dal.common.mapper.BizUnitMapper;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.common.mapper.PayChannelMapper;
import cn.mirevo.trade.dal.discount.entity.Discount;
import cn.mirevo.trade.dal.discount.entity.DiscountConditionStudent;
import cn.mirevo.trade.dal.discount.mapper.DiscountConditionStudentMapper;
import cn.mirevo.trade.dal.discount.mapper.DiscountMapper;
import cn.mirevo.trade.dal.order.dto.OrderForDiscountQuery;
import cn.mirevo.trade.dal.order.dto.StudentQuery;
import cn.mirevo.trade.dal.order.entity.OrderForDiscount;
import cn.mirevo.trade.dal.order.entity.PayRecord;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.entity.XbbMobile;
import cn.mirevo.trade.dal.order.mapper.OrderForDiscountMapper;
import cn.mirevo.trade.dal.order.mapper.PayRecordMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.order.mapper.XbbMobileMapper;
import cn.mirevo.trade.dal.refund.entity.OrderForDiscountRefund;
import cn.mirevo.trade.dal.refund.mapper.OrderForDiscountRefundMapper;
import cn.mirevo.trade.enums.OrderTypeEnum;
import cn.mirevo.trade.sal.common.req.MobileReqDto;
import cn.mirevo.trade.sal.common.service.CommonService;
import cn.mirevo.trade.sal.common.service.UserBizUnitService;
import cn.mirevo.trade.sal.discount.dto.resp.DiscountListRespDto;
import cn.mirevo.trade.sal.finance.service.FinanceService;
import cn.mirevo.trade.sal.order.dto.OrderDto;
import cn.mirevo.trade.sal.order.dto.PayRecordDto;
import cn.mirevo.trade.sal.order.dto.StudentDto;
import cn.mirevo.trade.sal.order.req.AddOldStudentDiscountMobileDto;
import cn.mirevo.trade.sal.order.req.OrderForDiscountAddReqDto;
import cn.mirevo.trade.sal.order.req.OrderForDiscountListReqDto;
import cn.mirevo.trade.sal.order.req.OrderForDiscountModReqDto;
import cn.mirevo.trade.sal.order.req.PayRequestReqDto;
import cn.mirevo.trade.sal.order.resp.OrderDetailRespDto;
import cn.mirevo.trade.sal.order.resp.OrderForDiscountListRespDto;
import cn.mirevo.trade.sal.order.resp.OrderForDiscountSimpleInfoRespDto;
import cn.mirevo.trade.sal.order.service.OrderForDiscountService;
import cn.mirevo.trade.sal.order.service.PayService;
import cn.mirevo.trade.sal.order.service.StudentService;

import com.alibaba.dubbo.common.utils.CollectionUtils;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.BaseUtils;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.CachePhoneService;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.CustomerDto;
import com.kuaike.scrm.common.service.dto.resp.BatchPhoneDto;
import com.kuaike.scrm.common.service.dto.resp.OrgRespDto;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Spring service implementing OrderForDiscountService; apart from the constant set of
 * student-bound discount types, its fields are injected collaborators and it holds no mutable
 * state of its own between calls.
 */
@Service
public class OrderForDiscountServiceImpl implements OrderForDiscountService {

    private static final Logger log = LoggerFactory.getLogger(OrderForDiscountServiceImpl.class);

    /**
     * Resolves the student for a new order from the request's student data (handleOrderStudent)
     * and tells mod whether student details changed.
     */
    @Autowired
    private StudentService studentService;
    /**
     * Looks up user display names by id and the school or head office a user belongs to; name
     * lookups are guarded with try/catch wherever they are used.
     */
    @Autowired
    private ScrmUserService scrmUserService;
    /**
     * Creates the actual payment record once pay has validated the order and filled in the
     * business fields of the request.
     */
    @Autowired
    private PayService payService;
    /**
     * Lock used by pay so that only one payment attempt per order runs at a time.
     */
    @Autowired
    private RedisDistributedLock distributedLock;
    /**
     * Tells list whether mobiles must be masked for the current business.
     */
    @Autowired
    private CommonService commonService;
    /**
     * Receives the order id in handlePaySucceed so the paid deposit is reported to finance.
     */
    @Autowired
    private FinanceService financeService;
    /**
     * Resolves the name of a performance node chosen explicitly in add.
     */
    @Autowired
    private NodeService nodeService;

    @Autowired
    private DiscountMapper discountMapper;
    @Autowired
    private OrderForDiscountMapper orderForDiscountMapper;
    @Autowired
    private StudentMapper studentMapper;
    @Autowired
    private BizUnitMapper bizUnitMapper;
    @Autowired
    private OrderForDiscountRefundMapper orderForDiscountRefundMapper;
    @Autowired
    private PayRecordMapper payRecordMapper;
    @Autowired
    private DiscountConditionStudentMapper discountConditionStudentMapper;
    @Autowired
    private ExamTypeMapper examTypeMapper;
    /**
     * Supplies the order number (num) for new orders; num, not the database id, is the identifier
     * that detail, pay, getSimpleInfo and mod receive from callers.
     */
    @Autowired
    private IdGen idGen;
    /**
     * Provides the user ids the current user manages; list passes them into the order query to
     * scope the rows returned.
     */
    @Autowired
    private UserRoleCommonService userRoleCommonService;
    /**
     * Turns a list of name and phone pairs into a batch id for calling, used only by phoneBatchId.
     */
    @Autowired
    private CachePhoneService cachePhoneService;
    /**
     * Provides the business unit codes assigned to the current user, which list adds to the query
     * scope.
     */
    @Resource
    private UserBizUnitService userBizUnitService;

    /**
     * Read from the permission.prefix property and sent as the source field of each
     * customer-center order, pay-record and event request.
     */
    @Value("${permission.prefix}")
    private String permissionPrefix;

    /**
     * Customer-center client for orders and their payment records (addOrder, addOrderPayRecord,
     * setOrderPayStatus).
     */
    @Resource
    private CcCustomerOrderService ccCustomerOrderService;

    /**
     * Maps a payment record's channel id to the channel type sent with each synced pay record.
     */
    @Resource
    private PayChannelMapper payChannelMapper;

    /**
     * Customer-center client that receives purchase, pay and refund events.
     */
    @Resource
    private CcCustomerEventService ccCustomerEventService;

    /**
     * Holds the mobiles registered by addOldStudentDiscountMobile; that method inserts only after
     * finding no row for the same corp and mobile.
     */
    @Resource
    private XbbMobileMapper xbbMobileMapper;

    /**
     * Discount types that are bound to a specific student.
     */
    private static final Set<Integer> SPECIAL_STUDENT_DISCOUNT_TYPE_IDS = Sets.newHashSet(
            DiscountTypeEnum.FULL_AMOUNT.getValue(),
            DiscountTypeEnum.SPECIAL_DISCOUNT.getValue(),
            DiscountTypeEnum.OTHER_DISCOUNT.getValue(),
            DiscountTypeEnum.ACTIVITY_DISCOUNT.getValue());

    /**
     * Returns one page of discount orders visible to the current user, or every matching row in
     * call mode; each filter that matches nothing ends the method early with an empty list before
     * the order query runs.
     */
    @Override
    public List<OrderForDiscountListRespDto> list(OrderForDiscountListReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("list,params:{}, operatorId:{}", reqDto, userInfo.getId());
        // Validation runs first, so the conversions below can rely on the request's fields being
        // in range.
        reqDto.validateParams();
        String corpId = userInfo.getCorpId();
        Set<Long> studentIds = null;
        // Student name or mobile filters are turned into student ids first; if no student matches,
        // the result is empty and the order tables are never queried.
        if (StringUtils.isNotBlank(reqDto.getStudentName()) || StringUtils.isNotBlank(reqDto.getMobile())) {
            StudentQuery studentQuery = reqDto.convert2StudentQuery(corpId);
            studentIds = studentMapper.selectByQueryCondition(studentQuery);
            if (CollectionUtils.isEmpty(studentIds)) {
                log.info("\u6839\u636estudentQuery:{}\u672a\u67e5\u8be2\u5230\u5b66\u5458\u8bb0\u5f55", studentQuery);
                return Collections.emptyList();
            }
        }
        Set<Long> discountIds = null;
        // Business unit and discount name filters narrow the discount ids in the same way; when
        // both filters are blank, discountIds stays null and is passed on as null.
        if (StringUtils.isNotBlank(reqDto.getBizUnitCode()) || StringUtils.isNotBlank(reqDto.getDiscountName())) {
            discountIds = discountMapper.selectIdsByParams(corpId, reqDto.getBizUnitCode(), reqDto.getDiscountName());
            if (CollectionUtils.isEmpty(discountIds)) {
                log.info("\u6839\u636ecorpId:{}, bizUnitCode:{}, discountName:{}\u672a\u67e5\u8be2\u5230\u8bb0\u5f55",
                        corpId, reqDto.getBizUnitCode(), reqDto.getDiscountName());
                return Collections.emptyList();
            }
        }
        // studentIds and discountIds reach the query either as non-empty sets or as null, never as
        // empty sets, because empty results returned earlier.
        OrderForDiscountQuery orderForDiscountQuery = reqDto.convert2OrderForDiscountQuery(corpId, studentIds, discountIds);
        // The query is scoped by the current user id, the users they manage and their business
        // unit codes; how these scopes combine is decided by the mapper query.
        orderForDiscountQuery.setUserId(userInfo.getId());
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        orderForDiscountQuery.setManageUserIds(manageUserIds);
        Set<String> manageBizUnitCodes = userBizUnitService.getBizUnitCodesByBizIdAndUserId(
                userInfo.getBizId(), userInfo.getId());
        orderForDiscountQuery.setBizUnitCodes(manageBizUnitCodes);
        List<OrderForDiscount> orderForDiscounts = orderForDiscountMapper.selectListByQueryCondition(orderForDiscountQuery);
        // An empty page returns before the count query, so the page object's count is left
        // untouched in that case.
        if (CollectionUtils.isEmpty(orderForDiscounts)) {
            log.info("\u6839\u636eorderForDiscountQuery:{}\u672a\u67e5\u8be2\u5230\u8bb0\u5f55", orderForDiscountQuery);
            return Collections.emptyList();
        }
        // Total count uses the same query object and is written back into the request's page
        // object, which lets the caller report the total alongside this page.
        int count = orderForDiscountMapper.getCountByQueryCondition(orderForDiscountQuery);
        if (reqDto.getPageDto() != null) {
            reqDto.getPageDto().setCount(count);
        }
        // Everything below loads related data in bulk for the rows of this page only and keys it
        // by id, so buildListResult can fill each row without further queries.
        List<Long> pageDiscountIds = orderForDiscounts.stream()
                .map(OrderForDiscount::getDiscountId)
                .collect(Collectors.toList());
        List<Discount> discounts = discountMapper.selectByIds(pageDiscountIds);
        Map<Long, Discount> id2DiscountMap = discounts.stream()
                .collect(Collectors.toMap(Discount::getId, Functions.identity()));
        Set<String> bizUnitCodes = discounts.stream()
                .map(Discount::getBizUnitCode)
                .collect(Collectors.toSet());
        // Business unit and exam type names are resolved per corp from the codes of the page's
        // discounts; a null exam type code in the set is passed along as it is.
        Map<String, String> bizUnitCode2NameMap = bizUnitMapper.queryCodeAndName(corpId, bizUnitCodes);
        Set<String> examTypeCodes = discounts.stream().map(Discount::getExamTypeCode).collect(Collectors.toSet());
        Map<String, String> examTypeCode2NameMap = examTypeMapper.queryCodeAndName(corpId, examTypeCodes);

        // Updater and sales user ids go into one set, so a single name lookup serves both columns.
        Set<Long> userIds = Sets.newHashSet();
        userIds.addAll(orderForDiscounts.stream().map(OrderForDiscount::getUpdateBy).collect(Collectors.toSet()));
        userIds.addAll(orderForDiscounts.stream().map(OrderForDiscount::getSalesId).collect(Collectors.toSet()));
        Map<Long, String> userId2NameMap = null;
        // A failure of the name lookup is logged and leaves userId2NameMap null; buildListResult
        // then leaves updater and sales names empty instead of failing the list.
        try {
            userId2NameMap = scrmUserService.getNameByIds(userIds);
        } catch (Exception e) {
            log.error("\u8c03\u7528scrm\u7cfb\u7edfgetNameByIds\u63a5\u53e3\u5f02\u5e38:", e);
        }

        // Refund ways are fetched only for rows whose isRefund equals 1, and the query is skipped
        // when none do, leaving the map null.
        Set<Long> orderForDiscountIds = orderForDiscounts.stream().
                filter(orderForDiscount -> NumberUtils.INTEGER_ONE.equals(orderForDiscount.getIsRefund()))
                .map(OrderForDiscount::getId).collect(Collectors.toSet());
        Map<Long, Integer> orderForDiscountId2RefundWayMap = null;
        if (CollectionUtils.isNotEmpty(orderForDiscountIds)) {
            orderForDiscountId2RefundWayMap =
                    orderForDiscountRefundMapper.selectRefundWayByOrderForDiscountId(orderForDiscountIds);
        }

        Set<Long> pageStudentIds = orderForDiscounts.stream().map(OrderForDiscount::getStudentId)
                .collect(Collectors.toSet());
        List<Student> students = studentMapper.selectByIds(pageStudentIds);
        Map<Long, Student> studentId2StudentMap = students.stream()
                .collect(Collectors.toMap(Student::getId, Functions.identity()));

        // orderForDiscountIds is reassigned to every row id on the page, now for the
        // payment-record lookup rather than the refund lookup.
        orderForDiscountIds = orderForDiscounts.stream().map(OrderForDiscount::getId).collect(Collectors.toSet());
        List<PayRecord> payRecords = payRecordMapper.selectListByParams(corpId, orderForDiscountIds,
                PayRecordBusinessTypeEnum.ORDER_FOR_DISCOUNT.getValue(), true);
        Map<Long, PayRecord> orderForDiscountId2PayRecordMap = null;
        if (CollectionUtils.isNotEmpty(payRecords)) {
            // cancelled payments are ignored
            payRecords = payRecords.stream()
                    .filter(payRecord -> payRecord.getStatus() != PayStatusEnum.CANCELED.getValue())
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(payRecords)) {
                // Keyed by businessDataId, which pay sets to the order id; each order must have at
                // most one non-cancelled record here, since Collectors.toMap throws
                // IllegalStateException on a duplicate key.
                orderForDiscountId2PayRecordMap = payRecords.stream().collect(Collectors.toMap(PayRecord::getBusinessDataId, Functions.identity()));
            }
        }
        // Masking follows the business's setting and only affects normal rows; call-mode rows
        // always carry the unmasked mobile.
        boolean isNeedMaskMobile = commonService.isNeedMaskMobile(userInfo.getBizId());
        return buildListResult(orderForDiscounts, id2DiscountMap, bizUnitCode2NameMap,
                userId2NameMap, orderForDiscountId2RefundWayMap, studentId2StudentMap,
                orderForDiscountId2PayRecordMap, isNeedMaskMobile, reqDto.isCall(), examTypeCode2NameMap);
    }

    /**
     * Creates an unpaid front-money discount order for the student identified by mobile and
     * returns its order number; every check and write runs in one transaction rolled back on any
     * exception.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public String add(OrderForDiscountAddReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long userId = userInfo.getId();
        String corpId = userInfo.getCorpId();
        log.info("add,params:{}, operatorId:{}", reqDto, userId);
        // Validation must pass before reqDto.getStudentDto() is read on the next line.
        reqDto.validateParams();
        String mobile = reqDto.getStudentDto().getMobile();
        // The student may not exist yet; in that case the duplicate-purchase check is skipped and
        // handleOrderStudent is left to produce the student id.
        Student student = studentMapper.selectByCorpIdAndMobile(corpId, mobile);
        // a student may hold only one purchased or paying front-money discount
        if (Objects.nonNull(student)) {
            // A purchase count above zero rejects the request with a BusinessException before
            // anything is written.
            Integer purchaseCount = orderForDiscountMapper.getPurchaseCount(corpId, student.getId());
            if (purchaseCount > NumberUtils.INTEGER_ZERO) {
                log.warn("corpId:{}, mobile:{}\u5728\u7cfb\u7edf\u4e2d\u5df2\u5b58\u5728\u8d2d\u4e70\u7684\u5b9a\u91d1\u4f18\u60e0\u6570\u91cf:{}", corpId, mobile, purchaseCount);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "\u8be5\u5b66\u5458\u5df2\u5b58\u5728\u5df2\u8d2d\u4e70/\u652f\u4ed8\u4e2d\u7684\u5b9a\u91d1\u4f18\u60e0");
            }
        }
        // checkIsCanPurchase throws for a missing discount, so discount is non-null from the next
        // line on.
        Discount discount = discountMapper.selectByDiscountNo(corpId,  reqDto.getDiscountNo());
        checkIsCanPurchase(discount, reqDto.getFrontMoney());
        // Student handling runs only after the discount checks, so a rejected discount never
        // reaches it; any write it makes is rolled back if a later step throws.
        Long studentId = studentService.handleOrderStudent(corpId, userInfo.getBizId(), reqDto.getStudentDto(), userId);

        OrderForDiscount orderForDiscount = buildOrderForDiscount(studentId, discount.getId(), reqDto, userInfo);

        // The sales person's school or head office becomes the sales node; Assert.notNull throws
        // IllegalArgumentException when none is set, which rolls back the transaction.
        OrgRespDto salesOrgRespDto = scrmUserService.getBelongSchoolOrHeadOffice(reqDto.getSalesId());
        Assert.notNull(salesOrgRespDto, "\u6210\u5355\u4eba\u5bf9\u5e94\u7684\u5206\u6821\u672a\u8bbe\u7f6e");
        orderForDiscount.setSalesNodeId(salesOrgRespDto.getId());
        orderForDiscount.setSalesNodeName(salesOrgRespDto.getName());

        // the entry node is the sales node unless someone else enters the order
        OrgRespDto entryOrgRespDto = salesOrgRespDto;
        // Example: sales id 7 entered by user 9 looks up user 9's node for the entry node; when
        // the sales id equals the current user id the sales node is reused without a second
        // lookup.
        if (!Objects.equals(reqDto.getSalesId(), userId)) {
            entryOrgRespDto = scrmUserService.getBelongSchoolOrHeadOffice(userId);
            Assert.notNull(entryOrgRespDto, "\u5f53\u524d\u7528\u6237\u5bf9\u5e94\u7684\u62a5\u540d\u5206\u6821\u672a\u8bbe\u7f6e");
        }
        orderForDiscount.setEntryNodeId(entryOrgRespDto.getId());
        orderForDiscount.setEntryNodeName(entryOrgRespDto.getName());
        // performance node defaults to the sales node
        if (Objects.nonNull(reqDto.getPerformanceNodeId())) {
            orderForDiscount.setPerformanceNodeId(reqDto.getPerformanceNodeId());
            String performanceNodeName = nodeService.getOrgNameById(userInfo.getBizId(), reqDto.getPerformanceNodeId());
            orderForDiscount.setPerformanceNodeName(performanceNodeName);
        } else {
            orderForDiscount.setPerformanceNodeId(salesOrgRespDto.getId());
            orderForDiscount.setPerformanceNodeName(salesOrgRespDto.getName());
        }

        // The order takes its business unit from the discount, which list and pay later read from
        // the order itself.
        orderForDiscount.setBizUnitCode(discount.getBizUnitCode());
        orderForDiscountMapper.insert(orderForDiscount);

        // Both syncs run after the insert inside the transaction, and their exceptions are caught
        // and logged, so a customer-center failure cannot roll the new order back.
        try {
            syncToCustomerOrder(orderForDiscount, discount);
        } catch (Exception e) {
            log.error("\u540c\u6b65[\u8ba2\u5355\u548c\u652f\u4ed8\u8bb0\u5f55]\u5230\u5ba2\u6237\u4e2d\u5fc3\u5f02\u5e38,orderForDiscountId:{}", orderForDiscount.getId(), e);
        }

        try {
            syncToCustomerEventDiscountOrder(orderForDiscount, discount);
        } catch (Exception e) {
            log.error("\u540c\u6b65[\u8d2d\u4e70\u4f18\u60e0\u5238\u8ba2\u5355\u4e8b\u4ef6]\u5230\u5ba2\u6237\u4e2d\u5fc3\u5f02\u5e38,orderForDiscountId:{}", orderForDiscount.getId(), e);
        }

        // The generated order number is returned, not the database id.
        return orderForDiscount.getNum();
    }

    /**
     * Sends the purchase event of a discount order to the customer center.
     */
    void syncToCustomerEventDiscountOrder(OrderForDiscount orderForDiscount, Discount discount) {
        // The purchase event carries the order number, type, front money and creation time; its
        // module names the discount by database id, while syncToCustomerEvent uses discountNo as
        // product id.
        EventData eventData = new EventData();
        eventData.setOrderNo(orderForDiscount.getNum());
        eventData.setOrderType(OrderTypeEnum.DISCOUNT_ORDER.getDesc());
        eventData.setOrderAmount(orderForDiscount.getRealPayAmount());
        eventData.setCreateTime(orderForDiscount.getCreateTime());
        EventModule eventModule = new EventModule();
        eventModule.setType(ModuleType.TRADE.getCode());
        eventModule.setName(ModuleType.TRADE.getDesc());
        eventModule.setProductId(String.valueOf(discount.getId()));
        eventModule.setProductName(discount.getName());
        eventData.setModule(eventModule);

        // With no payment record and isPayOrder false, the shared builder sends a PURCHASE_ORDER
        // event timed at the order's creation.
        buildEventAndReqByEventData(orderForDiscount, eventData, null, false);
    }

    /**
     * Builds a customer event request for the order and sends it to the customer center.
     */
    void buildEventAndReqByEventData(OrderForDiscount orderForDiscount, EventData eventData, PayRecord payRecord, boolean isPayOrder) {
        // The customer center identifies the customer by the student's customerNum; without a
        // student the event is skipped with a warning instead of throwing.
        Student student = studentMapper.selectByPrimaryKey(orderForDiscount.getStudentId());
        if (student == null) {
            log.warn("\u65b0\u589e\u4f18\u60e0\u5238\u8ba2\u5355\uff0c\u540c\u6b65\u4e8b\u4ef6\u5230\u5ba2\u6237\u4e2d\u5fc3\u5931\u8d25\uff0c\u901a\u8fc7studentId\u83b7\u53d6\u4e0d\u5230\u5b66\u5458customerNum");
            return;
        }
        CustomerEventReq req = new CustomerEventReq();
        req.setBizId(orderForDiscount.getBizId());
        req.setProductLineId("");
        req.setSource(permissionPrefix);
        req.setUserId(orderForDiscount.getSalesId());
        req.setWeworkUserNum("");
        req.setCustomerNum(student.getCustomerNum());
        // Event time defaults to the order's creation, moves to the record's creation when a
        // payment record is given, and to its update time when that record is PAID; e.g. created
        // 10:00 and paid (updated) 10:05 gives 10:05.
        req.setEventTime(orderForDiscount.getCreateTime());
        if (payRecord != null) {
            req.setEventTime(payRecord.getCreateTime());
            if (PayStatusEnum.PAID.getValue() == payRecord.getStatus()) {
                req.setEventTime(payRecord.getUpdateTime());
            }
        }
        req.setEventData(eventData);
        // isPayOrder alone picks the event type; a payment record without this flag still yields a
        // PURCHASE_ORDER event, only with a different time.
        if (isPayOrder) {
            req.setEventType(EventType.PAY_ORDER.getCode());
        } else {
            req.setEventType(EventType.PURCHASE_ORDER.getCode());
        }
        log.info("syncToCustomerEvent req:{}", req);
        ccCustomerEventService.add(req);
    }

    /**
     * Sends the order and its payment records to the customer center.
     */
    void syncToCustomerOrder(OrderForDiscount orderForDiscount, Discount discount) {
        // The order request carries the discount's number and name as the sku, and the front money
        // as both order and paid amount whatever the current pay status.
        OrderReq orderReq = new OrderReq();
        orderReq.setBizId(orderForDiscount.getBizId());
        orderReq.setSource(permissionPrefix);
        orderReq.setProductLineId("");
        orderReq.setOrderNo(orderForDiscount.getNum());

        orderReq.setSkuNo(discount.getDiscountNo());
        orderReq.setSkuName(discount.getName());
        orderReq.setSkuImgUrl("");
        // A missing student leaves customerNum unset instead of aborting the sync.
        Student student = studentMapper.selectByPrimaryKey(orderForDiscount.getStudentId());
        if (student != null) {
            orderReq.setCustomerNum(student.getCustomerNum());
        }
        orderReq.setOrderAmount(orderForDiscount.getRealPayAmount());
        orderReq.setPaidAmount(orderForDiscount.getRealPayAmount());
        // Pay status is translated into the customer center's own enum by PayStatus2CustomerUtil.
        cn.mirevo.customer.center.enums.PayStatusEnum payStatusEnum = PayStatus2CustomerUtil.trans2Customer(orderForDiscount.getPayStatus());
        orderReq.setPayStatus(payStatusEnum.getValue());
        // New orders are sent with no refund: amount 0, empty refund number and status NONE.
        orderReq.setRefundAmount(0L);
        orderReq.setRefundNo("");
        orderReq.setRefundStatus(RefundStatusEnum.NONE.getValue());
        orderReq.setCreateTime(orderForDiscount.getCreateTime());
        orderReq.setUserId(orderForDiscount.getSalesId());
        orderReq.setCreateBy(orderForDiscount.getCreateBy());
        orderReq.setWeworkUserNum("");
        orderReq.setIsDeleted(0);

        // The order is sent before its payment records, each of which refers to it by order
        // number.
        ccCustomerOrderService.addOrder(orderReq);

        OrderRecordReq orderRecordReq = new OrderRecordReq();
        orderRecordReq.setBizId(orderForDiscount.getBizId());
        orderRecordReq.setSource(permissionPrefix);
        orderRecordReq.setProductLineId("");
        orderRecordReq.setOrderNo(orderForDiscount.getNum());

        // One OrderRecordReq is reused across the loop; each iteration overwrites channel type,
        // pay number, amount and time before sending, so each call carries only the current
        // record's values.
        List<PayRecord> payRecords = payRecordMapper.selectListByParams(orderForDiscount.getCorpId(),
                Arrays.asList(orderForDiscount.getId()), PayRecordBusinessTypeEnum.ORDER_FOR_DISCOUNT.getValue(), true);

        orderRecordReq.setPayNo("-1");
        for (PayRecord payRecord : payRecords) {
            PayChannel payChannel = payChannelMapper.selectByPrimaryKey(payRecord.getPayChannelId());
            // Channel type resets to -1 for each record and keeps that value when the pay channel
            // row is not found.
            orderRecordReq.setChannelType(-1);
            if (payChannel != null) {
                orderRecordReq.setChannelType(payChannel.getChannelType());
            }
            orderRecordReq.setPayNo(payRecord.getOutTradeNum());
            orderRecordReq.setPayAmount(payRecord.getAmount());
            orderRecordReq.setPayTime(payRecord.getCreateTime());

            ccCustomerOrderService.addOrderPayRecord(orderRecordReq);
        }
    }

    /**
     * Returns the detail view of an order addressed by its order number within the current corp.
     */
    @Override
    public OrderDetailRespDto detail(StrIdDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("orderForDiscount,params:{},operatorId:{}", reqDto, userInfo.getId());
        // Preconditions.checkArgument throws IllegalArgumentException for a blank id, before any
        // query.
        Preconditions.checkArgument(StringUtils.isNotBlank(reqDto.getId()), "\u8bf7\u6c42\u53c2\u6570\u4e0d\u80fd\u4e3a\u7a7a");
        String corpId = userInfo.getCorpId();
        OrderForDiscount orderForDiscount = orderForDiscountMapper.selectByCorpIdAndNum(corpId, reqDto.getId());
        // An unknown order number is reported as a parameter error.
        if (Objects.isNull(orderForDiscount)) {
            log.warn("\u6839\u636ecorpId:{}, num:{}\u672a\u67e5\u8be2\u5230\u8bb0\u5f55", corpId, reqDto.getId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "\u8bf7\u6c42\u53c2\u6570\u4e0d\u5408\u6cd5");
        }
        // Student and discount are read without null checks; buildOrderForDiscountDetail
        // dereferences both, so they must exist for the order.
        Student student = studentMapper.selectByPrimaryKey(orderForDiscount.getStudentId());
        Discount discount = discountMapper.selectByPrimaryKey(orderForDiscount.getDiscountId());
        // Every payment record the query returns is passed on, cancelled ones included, since no
        // status filter is applied here, unlike in list.
        List<PayRecord> payRecords = payRecordMapper.selectListByParams(corpId,
                Lists.newArrayList(orderForDiscount.getId()), PayRecordBusinessTypeEnum.ORDER_FOR_DISCOUNT.getValue(), true);
        return buildOrderForDiscountDetail(orderForDiscount, student, discount, payRecords, corpId);
    }

    /**
     * Returns what the collection screen needs for an order that can still take a payment; paid
     * orders and orders with a payment in progress are refused with BusinessException.
     */
    @Override
    public OrderForDiscountSimpleInfoRespDto getSimpleInfo(StrIdDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("getSimpleInfo, reqDto:{}, operatorId:{}", reqDto, userInfo.getId());
        if (StringUtils.isBlank(reqDto.getId())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "\u8bf7\u6c42\u53c2\u6570\u4e0d\u80fd\u4e3a\u7a7a");
        }
        String corpId = userInfo.getCorpId();
        OrderForDiscount orderForDiscount = orderForDiscountMapper.selectByCorpIdAndNum(corpId, reqDto.getId());
        if (Objects.isNull(orderForDiscount)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "\u8bf7\u6c42\u53c2\u6570\u4e0d\u5408\u6cd5");
        }
        // A PAID order is refused before the payment-record check.
        if (PayStatusEnum.PAID.getValue() == orderForDiscount.getPayStatus()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "\u5df2\u652f\u4ed8\u5b8c\u65e0\u9700\u518d\u6536\u6b3e");
        }
        // no new collection while a payment is still in progress
        boolean hasPayingRecord = payRecordMapper.hasPayingRecord(corpId, orderForDiscount.getId(),
                PayRecordBusinessTypeEnum.ORDER_FOR_DISCOUNT.getValue());
        if (hasPayingRecord) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "\u5b58\u5728\u8fdb\u884c\u4e2d\u7684\u652f\u4ed8\u5355,\u6682\u4e0d\u80fd\u53d1\u8d77\u6536\u6b3e");
        }
        // Student and discount are dereferenced without null checks, so both must exist for the
        // order.
        Student student = studentMapper.selectByPrimaryKey(orderForDiscount.getStudentId());
        Discount discount = discountMapper.selectByPrimaryKey(orderForDiscount.getDiscountId());
        // The front money below is parsed from the discount condition with Long.parseLong, which
        // throws NumberFormatException for text that is not a whole number.
        OrderForDiscountSimpleInfoRespDto simpleInfoRespDto = new OrderForDiscountSimpleInfoRespDto();
        simpleInfoRespDto.setId(orderForDiscount.getNum());
        simpleInfoRespDto.setStudentName(student.getStudentName());
        simpleInfoRespDto.setMobile(student.getMobile());
        // the discount condition holds the front money
        simpleInfoRespDto.setFrontMoney(Long.parseLong(discount.getDiscountCondition()));
        simpleInfoRespDto.setWay(discount.getWay());
        simpleInfoRespDto.setWayDesc(DiscountWayEnum.get(discount.getWay()).getDesc());
        simpleInfoRespDto.setAmount(discount.getAmount());
        return simpleInfoRespDto;
    }

    /**
     * Starts a payment for an unpaid order, under a lock per order, and returns the pay record
     * created by PayService.
     */
    @Override
    public PayRecord pay(PayRequestReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("pay,reqDto:{}, operatorId:{}", reqDto, userInfo);
        // Validation runs before the order number in the request is used for the lookup.
        reqDto.validateParams();
        String corpId = userInfo.getCorpId();
        OrderForDiscount orderForDiscount = orderForDiscountMapper.selectByCorpIdAndNum(corpId, reqDto.getId());
        if (Objects.isNull(orderForDiscount)) {
            log.warn("\u6839\u636ecorpId:{}, num:{}\u672a\u67e5\u8be2\u5230\u8bb0\u5f55", corpId, reqDto.getId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "\u4f18\u60e0\u8d2d\u4e70\u8bb0\u5f55id\u4e0d\u5408\u6cd5");
        }
        Long orderForDiscountId = orderForDiscount.getId();
        // The discount is loaded before the pay-status and amount checks because its number and
        // name become the product id and subject of the payment.
        Discount discount = discountMapper.selectByPrimaryKey(orderForDiscount.getDiscountId());
        if (Objects.isNull(discount)) {
            log.warn("\u8ba2\u5355\u8d2d\u4e70\u8bb0\u5f55num:{}\u5bf9\u5e94\u7684\u4f18\u60e0\u4e0d\u5b58\u5728", reqDto.getId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "\u8d2d\u4e70\u7684\u4f18\u60e0\u4e0d\u5b58\u5728");
        }
        // An order already PAID cannot be paid again; partly paid or unpaid orders go on to the
        // amount check.
        if (PayStatusEnum.PAID.getValue() == orderForDiscount.getPayStatus()) {
            log.warn("\u4f18\u60e0\u8d2d\u4e70\u8bb0\u5f55num\uff1a{}\u5df2\u652f\u4ed8\u5b8c", reqDto.getId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "\u5df2\u652f\u4ed8\u5b8c\u65e0\u9700\u518d\u652f\u4ed8");
        }

        // the collected amount must equal the front money
        if (!Objects.equals(reqDto.getAmount(), orderForDiscount.getRealPayAmount())) {
            log.warn("\u6536\u6b3e\u91d1\u989damount:{},\u4f18\u60e0\u5b9a\u91d1:{}\u4e24\u8005\u4e0d\u60f3\u7b49", reqDto.getAmount(), orderForDiscount.getRealPayAmount());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "\u6536\u6b3e\u91d1\u989d\u9700\u7b49\u4e8e\u4f18\u60e0\u7684\u5b9a\u91d1");
        }

        // The key combines corp and order id, e.g. corp c1 and order 42 give
        // order_for_discount_pay_c1_42, so only payments of the same order contend for the lock.
        String key = String.format("order_for_discount_pay_%s_%d", corpId, orderForDiscountId);
        // lock is called outside the try, so when it throws, the finally block and its unlock
        // never run.
        distributedLock.lock(key, "", 3, 120L, 3000L);
        try {
            Long studentId = orderForDiscount.getStudentId();
            // The add-time purchase check is repeated here, while the lock is held, with the same
            // BusinessException.
            Integer purchaseCount = orderForDiscountMapper.getPurchaseCount(corpId, studentId);
            if (purchaseCount > NumberUtils.INTEGER_ZERO) {
                log.warn("corpId:{}, studentId:{}\u5728\u7cfb\u7edf\u4e2d\u5df2\u5b58\u5728\u8d2d\u4e70\u7684\u5b9a\u91d1\u4f18\u60e0\u6570\u91cf:{}", corpId, studentId, purchaseCount);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "\u8be5\u5b66\u5458\u5df2\u5b58\u5728\u5df2\u8d2d\u4e70/\u652f\u4ed8\u4e2d\u7684\u5b9a\u91d1\u4f18\u60e0");
            }
            // The request is completed with the order's data so PayService can link the record
            // back: businessDataId is the order id, which list later uses as the key of its
            // payment map.
            reqDto.setBizOrderNum(orderForDiscount.getNum());
            reqDto.setBusinessType(PayRecordBusinessTypeEnum.ORDER_FOR_DISCOUNT.getValue());
            reqDto.setBusinessDataId(orderForDiscountId);
            reqDto.setProductId(discount.getDiscountNo());
            reqDto.setSubject(discount.getName());
            // totalAmount equals the amount already checked to match the order's front money.
            reqDto.setTotalAmount(reqDto.getAmount());
            reqDto.setBizUnitCode(orderForDiscount.getBizUnitCode());
            return payService.pay(reqDto);
        } finally {
            distributedLock.unlock(key);
            log.info("orderForDiscount pay unlock key:{} success", key);
        }
    }

    /**
     * Called with the order's database id after a payment succeeds: sets PAID, adds one to the
     * discount's sale count and reports to finance, then runs the two customer-center syncs.
     */
    @Override
    public void handlePaySucceed(Long id) {
        log.info("updatePayStatus,id:{}", id);
        // The status update runs before the reload, so the entity used by the syncs already reads
        // PAID.
        orderForDiscountMapper.updatePayStatusById(PayStatusEnum.PAID.getValue(), id);
        OrderForDiscount orderForDiscount = orderForDiscountMapper.selectByPrimaryKey(id);
        discountMapper.plusOneSaleCount(orderForDiscount.getCorpId(), Sets.newHashSet(orderForDiscount.getDiscountId()));
        // An exception from the finance report propagates to the caller and skips both syncs; only
        // the syncs below are guarded by try/catch.
        financeService.handleDiscountPayReport(orderForDiscount.getId());
        try {
            syncToCustomerOrderStatus(orderForDiscount);
        } catch (Exception e) {
            log.error("\u540c\u6b65[\u8ba2\u5355\u72b6\u6001]\u5230\u5ba2\u6237\u4e2d\u5fc3\u5f02\u5e38,orderForDiscountId:{}", orderForDiscount.getId(), e);
        }

        try {
            syncToCustomerEventDiscountOrderPaySuccess(orderForDiscount);
        } catch (Exception e) {
            log.error("\u540c\u6b65[\u652f\u4ed8\u4f18\u60e0\u5238\u8ba2\u5355\u4e8b\u4ef6]\u5230\u5ba2\u6237\u4e2d\u5fc3\u5f02\u5e38,orderForDiscountId:{}", orderForDiscount.getId(), e);
        }
    }

    /**
     * Sends a pay event per payment record of the order to the customer center.
     */
    void syncToCustomerEventDiscountOrderPaySuccess(OrderForDiscount orderForDiscount) {
        // One EventData is reused for all records; each iteration overwrites amount, time, channel
        // and module before sending, so each event carries only its own record's values.
        EventData eventData = new EventData();
        eventData.setOrderNo(orderForDiscount.getNum());
        eventData.setOrderType(OrderTypeEnum.DISCOUNT_ORDER.getDesc());
        Discount discount = discountMapper.selectByPrimaryKey(orderForDiscount.getDiscountId());
        EventModule eventModule = new EventModule();
        eventModule.setType(ModuleType.TRADE.getCode());
        eventModule.setName(ModuleType.TRADE.getDesc());
        // A missing discount leaves product id and name unset rather than stopping the events.
        if (discount != null) {
            eventModule.setProductId(String.valueOf(discount.getId()));
            eventModule.setProductName(discount.getName());
        }
        // Unlike list, cancelled records are not filtered out here, so each record this query
        // returns produces a PAY_ORDER event.
        List<PayRecord> payRecords = payRecordMapper.selectListByParams(orderForDiscount.getCorpId(),
                Lists.newArrayList(orderForDiscount.getId()),
                PayRecordBusinessTypeEnum.ORDER_FOR_DISCOUNT.getValue(), true);

        for (PayRecord payRecord : payRecords) {
            eventData.setPayAmount(payRecord.getAmount());
            eventData.setPayTime(payRecord.getCreateTime());
            eventData.setPayChannelName(payRecord.getPayChannelName());
            eventData.setModule(eventModule);
            // The builder re-reads the student for every record and times each event from that
            // record.
            buildEventAndReqByEventData(orderForDiscount, eventData, payRecord, true);
        }
    }

    /**
     * Marks the order as paid in the customer center.
     */
    void syncToCustomerOrderStatus(OrderForDiscount orderForDiscount) {
        // Only order number, paid amount (the full front money) and PAID status are sent; the
        // order is matched by number within the business and source.
        SetOrderPayStatusReq req = new SetOrderPayStatusReq();
        req.setBizId(orderForDiscount.getBizId());
        req.setSource(permissionPrefix);
        req.setProductLineId("");
        req.setOrderNo(orderForDiscount.getNum());
        req.setPaidAmount(orderForDiscount.getRealPayAmount());
        req.setPayStatus(cn.mirevo.customer.center.enums.PayStatusEnum.PAID.getValue());
        ccCustomerOrderService.setOrderPayStatus(req);
    }

    /**
     * Returns the one usable purchased discount of the student with this mobile as a one-element
     * list, or an empty list when there is no such student or usable order.
     */
    @Override
    public List<DiscountListRespDto> purchasedDiscount(MobileReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("purchasedDiscount:{}, operatorId:{}", reqDto, userInfo.getId());
        reqDto.validateParams();
        String corpId = userInfo.getCorpId();
        String mobile = reqDto.getMobile();
        Student student = studentMapper.selectByCorpIdAndMobile(corpId, reqDto.getMobile());
        if (Objects.isNull(student)) {
            log.info("purchasedDiscount,\u7cfb\u7edf\u4e2d\u4e0d\u5b58\u5728\u8be5\u5b66\u5458corpId:{},mobile:{}", corpId, mobile);
            return Collections.emptyList();
        }
        // Which order counts as usable is decided by the mapper query; only one record is
        // returned.
        OrderForDiscount orderForDiscount = orderForDiscountMapper.getCanUseRecord(corpId, student.getId());
        if (Objects.isNull(orderForDiscount)) {
            log.info("corpId:{},mobile:{}\u4e0d\u5b58\u5728\u5df2\u8d2d\u4e70\u7684\u53ef\u7528\u7684\u4f18\u60e0", corpId, mobile);
            return Collections.emptyList();
        }
        Discount discount = discountMapper.selectByPrimaryKey(orderForDiscount.getDiscountId());
        // The order id is passed along so each returned row carries the id of the order it came
        // from.
        return buildDiscountList(corpId , discount, orderForDiscount.getId());
    }

    /**
     * Builds a call batch from every order matching the list filters: rows are loaded unpaged in
     * call mode with name and unmasked mobile, then handed to the batch service.
     */
    @Override
    public BatchPhoneDto phoneBatchId(OrderForDiscountListReqDto reqDto) {
        log.info("phoneBatchId: reqDto:{}", reqDto);
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("phoneBatchId: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);
        // Validation runs before getCallList rewrites the paging and call flags of the same
        // request object.
        reqDto.validate();
        List<OrderForDiscountListRespDto> respDtoList = getCallList(reqDto);
        if (CollectionUtils.isEmpty(respDtoList)) {
            log.info("phoneBatchId: \u6839\u636e\u6761\u4ef6\u67e5\u8be2\u4e3a\u7a7a\uff0ccorpId:{}, reqDto:{}", corpId, reqDto);
            // Returns null, not an empty batch, when no order matches.
            return null;
        }

        // Each row becomes one name and phone pair; a row whose student was not found contributes
        // a pair with both values null.
        List<CustomerDto> list = respDtoList.stream()
                .map(it -> {
                    CustomerDto dto = new CustomerDto();
                    dto.setPhone(it.getMobile());
                    dto.setName(it.getStudentName());
                    return dto;
                })
                .collect(Collectors.toList());

        BatchPhoneDto batchPhoneDto = null;
        // A failure of the batch service is logged and rethrown as a BusinessException with a
        // generic message; e is concatenated into the log text, so only its toString is logged,
        // with no stack trace.
        try {
            batchPhoneDto = cachePhoneService.batchIdByCustomer(list);
        } catch (Exception e) {
            log.error("phoneBatchId: \u751f\u6210\u6279\u6b21id\u63a5\u53e3\u5f02\u5e38\uff0ce: " + e);
            String tipMsg = "\u7cfb\u7edf\u5f00\u5c0f\u5dee\u4e86\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5";
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
        }
        return batchPhoneDto;
    }

    /**
     * Writes the remark only when it differs from the stored one, comparing with Objects.equals so
     * two nulls count as equal, and returns the requested remark either way.
     */
    public String updateRemark(String corpId, OrderForDiscountModReqDto reqDto) {
        OrderForDiscount orderForDiscount = orderForDiscountMapper.selectByCorpIdAndNum(corpId, reqDto.getOrderNo());
        if (Objects.isNull(orderForDiscount)) {
            // An unknown order number is rejected before anything is written.
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "\u8bf7\u6c42\u53c2\u6570\u4e0d\u5408\u6cd5");
        }
        if (!Objects.equals(orderForDiscount.getRemark(), reqDto.getRemark())) {
            orderForDiscountMapper.updateRemark(corpId, orderForDiscount.getId(), reqDto.getRemark());
        }
        return reqDto.getRemark();
    }

    /**
     * Updates the order's remark and, when the student details changed, the student record;
     * returns the order number from the request.
     */
    @Override
    public String mod(OrderForDiscountModReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("mod, reqDto:{}, operatorId:{}", reqDto, userInfo.getId());
        // Only the student data is validated; the remark is written before the student check, so a
        // later failure does not undo the remark.
        reqDto.getStudentDto().validateParams();
        updateRemark(userInfo.getCorpId(),reqDto);
        Pair<Student, Boolean> pair = studentService.checkStudentInfoIsMod(reqDto.getStudentDto(), userInfo);
        // The pair's right side says whether anything changed and its left side is the student to
        // store; the full entity is written, stamped with the current user and time.
        if (pair.getRight()) {
            Student student = pair.getLeft();
            student.setUpdateBy(userInfo.getId());
            student.setUpdateTime(new Date());
            studentMapper.updateByPrimaryKey(student);
        }
        return reqDto.getOrderNo();
    }

    /**
     * Builds the list rows; for call lists only student name and mobile are filled.
     */
    private List<OrderForDiscountListRespDto> buildListResult(List<OrderForDiscount> orderForDiscounts,
                                                              Map<Long, Discount> id2DiscountMap,
                                                              Map<String, String> bizUnitCode2NameMap,
                                                              Map<Long, String> userId2NameMap,
                                                              Map<Long, Integer> orderForDiscountId2RefundWayMap,
                                                              Map<Long, Student> studentId2StudentMap,
                                                              Map<Long, PayRecord> orderForDiscountId2PayRecordMap,
                                                              boolean isNeedMaskMobile, boolean isCall,
                                                              Map<String, String> examTypeCode2NameMap) {
        List<OrderForDiscountListRespDto> respDtos = Lists.newArrayList();
        // Call mode fills only name and unmasked mobile and leaves order and discount fields null;
        // a row is still added when its student is missing, with both values null.
        if (isCall) {
            for (OrderForDiscount orderForDiscount : orderForDiscounts) {
                OrderForDiscountListRespDto orderForDiscountListRespDto = new OrderForDiscountListRespDto();
                respDtos.add(orderForDiscountListRespDto);
                Long studentId = orderForDiscount.getStudentId();
                if (MapUtils.isNotEmpty(studentId2StudentMap) && studentId2StudentMap.containsKey(studentId)) {
                    Student student = studentId2StudentMap.get(studentId);
                    orderForDiscountListRespDto.setStudentName(student.getStudentName());
                    orderForDiscountListRespDto.setMobile(student.getMobile());
                }
            }
        } else {
            for (OrderForDiscount orderForDiscount : orderForDiscounts) {
                OrderForDiscountListRespDto orderForDiscountListRespDto = new OrderForDiscountListRespDto();
                respDtos.add(orderForDiscountListRespDto);

                orderForDiscountListRespDto.setId(orderForDiscount.getNum());
                // The front money shown is the order's realPayAmount, not the discount's
                // condition.
                orderForDiscountListRespDto.setIsUsed(orderForDiscount.getIsUsed());
                orderForDiscountListRespDto.setIsRefund(orderForDiscount.getIsRefund());
                orderForDiscountListRespDto.setFrontMoney(orderForDiscount.getRealPayAmount());
                orderForDiscountListRespDto.setPayStatus(orderForDiscount.getPayStatus());
                orderForDiscountListRespDto.setPayStatusDesc(PayStatusEnum.get(orderForDiscount.getPayStatus()).getDesc());
                orderForDiscountListRespDto.setRemark(orderForDiscount.getRemark());
                Long orderForDiscountId = orderForDiscount.getId();
                // A refund way appears only for rows that were refunded and have a refund record
                // in the map.
                if (MapUtils.isNotEmpty(orderForDiscountId2RefundWayMap)
                        && orderForDiscountId2RefundWayMap.containsKey(orderForDiscountId)) {
                    orderForDiscountListRespDto.setRefundWay(orderForDiscountId2RefundWayMap.get(orderForDiscountId));
                    orderForDiscountListRespDto.setRefundWayDesc(RefundWayEnum.get(orderForDiscountId2RefundWayMap.get(orderForDiscountId)).getDesc());
                }
                // paid from a carried-over balance
                if (Objects.nonNull(orderForDiscount.getCarriedAmount()) && orderForDiscount.getCarriedAmount() > NumberUtils.LONG_ZERO) {
                    orderForDiscountListRespDto.setPayChannelName("\u4f59\u989d");
                }
                // A payment record overrides the balance label set above with its own channel; an
                // order with a carried amount but no non-cancelled record keeps the balance label.
                if (MapUtils.isNotEmpty(orderForDiscountId2PayRecordMap)
                        && orderForDiscountId2PayRecordMap.containsKey(orderForDiscountId)) {
                    orderForDiscountListRespDto.setPayChannelId(orderForDiscountId2PayRecordMap.get(orderForDiscountId).getPayChannelId());
                    orderForDiscountListRespDto.setPayChannelName(orderForDiscountId2PayRecordMap.get(orderForDiscountId).getPayChannelName());
                }
                Long studentId = orderForDiscount.getStudentId();
                if (MapUtils.isNotEmpty(studentId2StudentMap) && studentId2StudentMap.containsKey(studentId)) {
                    Student student = studentId2StudentMap.get(studentId);
                    orderForDiscountListRespDto.setStudentName(student.getStudentName());
                    orderForDiscountListRespDto.setMobile(student.getMobile());
                    // With masking on, the unmasked mobile set just above is replaced by its
                    // masked form.
                    if (isNeedMaskMobile) {
                        orderForDiscountListRespDto.setMobile(BaseUtils.maskMobile(student.getMobile()));
                    }
                }
                // Read without a containsKey guard, unlike the other maps, because id2DiscountMap
                // was loaded from these same rows' discount ids.
                Discount discount = id2DiscountMap.get(orderForDiscount.getDiscountId());
                orderForDiscountListRespDto.setDiscountNo(discount.getDiscountNo());
                orderForDiscountListRespDto.setDiscountName(discount.getName());
                orderForDiscountListRespDto.setWay(discount.getWay());
                orderForDiscountListRespDto.setWayDesc(DiscountWayEnum.get(discount.getWay()).getDesc());
                orderForDiscountListRespDto.setAmount(discount.getAmount());
                if (MapUtils.isNotEmpty(bizUnitCode2NameMap)
                        && bizUnitCode2NameMap.containsKey(discount.getBizUnitCode())) {
                    orderForDiscountListRespDto.setBizUnitName(bizUnitCode2NameMap.get(discount.getBizUnitCode()));
                }
                // Exam type names are filled only for discounts with an exam type code; a code
                // missing from the map yields null.
                if (StringUtils.isNotEmpty(discount.getExamTypeCode()) && MapUtils.isNotEmpty(examTypeCode2NameMap)) {
                    orderForDiscountListRespDto.setExamTypeName(examTypeCode2NameMap.get(discount.getExamTypeCode()));
                }
                orderForDiscountListRespDto.setUpdateTime(orderForDiscount.getUpdateTime());
                // When the name lookup failed the map is null, so both updater and sales names
                // stay unset; a single missing id yields null for that name only.
                if (MapUtils.isNotEmpty(userId2NameMap)) {
                    orderForDiscountListRespDto.setUpdaterName(userId2NameMap.get(orderForDiscount.getUpdateBy()));
                    orderForDiscountListRespDto.setSalesName(userId2NameMap.get(orderForDiscount.getSalesId()));
                }
            }
        }
        return respDtos;
    }

    /**
     * Checks that the discount is an enabled, effective, approved front-money discount
     * whose front money matches the given amount.
     */
    private void checkIsCanPurchase(Discount discount, Long frontMoney) {
        // Preconditions throws IllegalArgumentException for an unknown discount number before any
        // other check.
        Preconditions.checkArgument(discount != null, "\u4f18\u60e0\u7f16\u53f7\u4e0d\u5b58\u5728");
        // Only front-money discounts can be bought through this flow.
        if (DiscountTypeEnum.FRONT_MONEY.getValue() != discount.getType()) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "\u7c7b\u578b\u9700\u4e3a\u5b9a\u91d1\u4f18\u60e0");
        }
        // A disabled discount is refused before its effective status is checked.
        if (CommonStatusEnum.DISABLED.getValue() == discount.getIsEnabled()) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "\u4f18\u60e0\u5df2\u88ab\u7981\u7528");
        }
        if (DiscountStatusEnum.ON_EFFECTIVE.getValue() != discount.getStatus()) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "\u4f18\u60e0\u4e0d\u5904\u4e8e\u751f\u6548\u4e2d");
        }
        // Approve status 0 is accepted as well as PASSED; any other value is refused.
        if (!NumberUtils.INTEGER_ZERO.equals(discount.getApproveStatus())
                && ApproveStatusEnum.PASSED.getValue() != discount.getApproveStatus()) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "\u4f18\u60e0\u5ba1\u6279\u72b6\u6001\u4e0d\u4e3a\u5df2\u901a\u8fc7");
        }
        // The deposit is stored as whole-number text in discountCondition; e.g. condition 500
        // accepts only frontMoney 500, and frontMoney must be non-null because equals is called on
        // it.
        if (!frontMoney.equals(Long.parseLong(discount.getDiscountCondition()))) {
            log.warn("\u4f18\u60e0\u7684\u5b9a\u91d1\u4e3a:{},\u4f20\u5165\u7684\u5b9a\u91d1\u4e3a:{}", discount.getDiscountCondition(), frontMoney);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "\u5b9a\u91d1\u91d1\u989d\u4e0d\u6b63\u786e");
        }
    }

    /**
     * Creates the unsaved entity with a fresh num, UN_PAY status, isUsed and isRefund 0, visible
     * 1, carried amount 0 and the requested front money as realPayAmount; node fields and
     * bizUnitCode are set later by add.
     */
    private OrderForDiscount buildOrderForDiscount(Long studentId, Long discountId, OrderForDiscountAddReqDto reqDto,
                                                   CurrentUserInfo userInfo) {
        OrderForDiscount orderForDiscount = new OrderForDiscount();
        orderForDiscount.setNum(idGen.getNum());
        orderForDiscount.setBizId(userInfo.getBizId());
        orderForDiscount.setCorpId(userInfo.getCorpId());
        orderForDiscount.setDiscountId(discountId);
        orderForDiscount.setStudentId(studentId);
        orderForDiscount.setMobile(reqDto.getStudentDto().getMobile());
        orderForDiscount.setRealPayAmount(reqDto.getFrontMoney());
        orderForDiscount.setPayStatus(PayStatusEnum.UN_PAY.getValue());
        orderForDiscount.setSalesId(reqDto.getSalesId());
        orderForDiscount.setIsUsed(NumberUtils.INTEGER_ZERO);
        orderForDiscount.setIsRefund(NumberUtils.INTEGER_ZERO);
        orderForDiscount.setRemark(reqDto.getRemark());
        orderForDiscount.setIsVisible(NumberUtils.INTEGER_ONE);
        orderForDiscount.setRefundNo(StringUtils.EMPTY);
        orderForDiscount.setCarriedAmount(NumberUtils.LONG_ZERO);
        orderForDiscount.setCreateBy(userInfo.getId());
        // Creation and update times come from two separate new Date() calls, so they can differ by
        // a few milliseconds.
        orderForDiscount.setCreateTime(new Date());
        orderForDiscount.setUpdateBy(userInfo.getId());
        orderForDiscount.setUpdateTime(new Date());
        return orderForDiscount;
    }

    /**
     * Assembles the detail view from the student, every payment record of the order, the discount
     * as a one-element list and an order summary.
     */
    private OrderDetailRespDto buildOrderForDiscountDetail(OrderForDiscount orderForDiscount, Student student,
                                                           Discount discount, List<PayRecord> payRecords,
                                                           String corpId) {
        OrderDetailRespDto orderDetailRespDto = new OrderDetailRespDto();
        StudentDto studentDto = new StudentDto();
        orderDetailRespDto.setStudentDto(studentDto);
        studentDto.setMobile(student.getMobile());
        studentDto.setName(student.getStudentName());
        studentDto.setGender(student.getGender());
        studentDto.setGenderDesc(SexEnum.get(student.getGender()).getDesc());
        studentDto.setEmergencyContact(student.getEmergencyContact());
        studentDto.setIdNo(student.getIdNo());
        studentDto.setAddress(student.getAddress());
        studentDto.setId(student.getId());

        // Without payment records paymentDtos stays unset rather than becoming an empty list.
        if (CollectionUtils.isNotEmpty(payRecords)) {
            List<PayRecordDto> payRecordDtos = Lists.newArrayList();
            orderDetailRespDto.setPaymentDtos(payRecordDtos);
            for (PayRecord payRecord : payRecords) {
                PayRecordDto payRecordDto = new PayRecordDto();
                payRecordDtos.add(payRecordDto);
                payRecordDto.setId(payRecord.getId());
                payRecordDto.setPayChannelId(payRecord.getPayChannelId());
                payRecordDto.setPayChannelName(payRecord.getPayChannelName());
                payRecordDto.setPayStatus(payRecord.getStatus());
                payRecordDto.setPayStatusDesc(PayStatusEnum.get(payRecord.getStatus()).getDesc());
                payRecordDto.setOutTradeNum(payRecord.getOutTradeNum());
                payRecordDto.setTradeNum(payRecord.getTradeNum());
                // Pay success time is taken from the record's update time and only for PAID
                // records.
                if (PayStatusEnum.PAID.getValue() == payRecord.getStatus()) {
                    payRecordDto.setPaySuccessTime(payRecord.getUpdateTime());
                }
                payRecordDto.setCreateTime(payRecord.getCreateTime());
                payRecordDto.setPayEnterCode(payRecord.getPayEnterCode());
                payRecordDto.setPayChannelName(payRecord.getPayChannelName());
                payRecordDto.setPayAmount(payRecord.getAmount());
            }
        }

        List<DiscountListRespDto> discountListRespDtos = Lists.newArrayList();
        orderDetailRespDto.setDiscountListRespDtos(discountListRespDtos);
        // The discount section is built by buildDiscountListRespDto, which runs its own unit, exam
        // type and user name lookups.
        DiscountListRespDto discountListRespDto = buildDiscountListRespDto(corpId , discount);
        discountListRespDtos.add(discountListRespDto);

        // The same payment list is handed to buildOrderDto, which takes its paid amount from the
        // order's status rather than from these records.
        OrderDto orderDto = buildOrderDto(orderForDiscount, payRecords);
        orderDetailRespDto.setOrderDto(orderDto);
        return orderDetailRespDto;
    }

    /**
     * Converts a discount into its display row, reading the business unit, exam type and updater
     * name with one lookup each.
     */
    private DiscountListRespDto buildDiscountListRespDto(String corpId , Discount discount) {
        DiscountListRespDto discountListRespDto = new DiscountListRespDto();
        discountListRespDto.setDiscountNo(discount.getDiscountNo());
        discountListRespDto.setBizUnitCode(discount.getBizUnitCode());
        BizUnit bizUnit = bizUnitMapper.getByCorpIdAndBizUnitCode(corpId, discount.getBizUnitCode());
        discountListRespDto.setBizUnitName(bizUnit.getBizUnitName());
        discountListRespDto.setDiscountName(discount.getName());
        // The exam type is looked up only when the discount has a non-blank code; the record found
        // is dereferenced without a null check.
        if (StringUtils.isNotBlank(discount.getExamTypeCode())) {
            ExamType examType = examTypeMapper.selectByCorpIdAndCode(corpId, discount.getExamTypeCode());
            discountListRespDto.setExamTypeName(examType.getExamTypeName());
        }
        DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discount.getType());
        discountListRespDto.setType(discount.getType());
        discountListRespDto.setTypeDesc(DiscountTypeEnum.get(discount.getType()).getDesc());
        // For OLD_STUDENT discounts the condition holds an OldStudentTypeEnum code, parsed with
        // Integer.parseInt and shown by its description; other types show the raw condition text.
        if (discountTypeEnum.getValue() == DiscountTypeEnum.OLD_STUDENT.getValue()) {
            int oldStudent = Integer.parseInt(discount.getDiscountCondition());
            discountListRespDto.setCondition(OldStudentTypeEnum.get(oldStudent).getDesc());
        } else {
            discountListRespDto.setCondition(discount.getDiscountCondition());
        }
        discountListRespDto.setWay(discount.getWay());
        discountListRespDto.setWayDesc(DiscountWayEnum.get(discount.getWay()).getDesc());
        discountListRespDto.setAmount(discount.getAmount());
        // applyScope is true unless applyAllCourse equals exactly 1, so a null value also gives
        // true.
        discountListRespDto.setApplyScope(true);
        if (NumberUtils.INTEGER_ONE.equals(discount.getApplyAllCourse())) {
            discountListRespDto.setApplyScope(false);
        }
        discountListRespDto.setStock(discount.getStock());
        discountListRespDto.setSaleCount(discount.getSaleCount());
        discountListRespDto.setValidateDateStart(discount.getValidateDateStart());
        discountListRespDto.setValidateDateEnd(discount.getValidateDateEnd());
        discountListRespDto.setIsEnabled(discount.getIsEnabled());
        discountListRespDto.setIsEnabledDesc(CommonStatusEnum.get(discount.getIsEnabled()).getDesc());
        discountListRespDto.setStatus(discount.getStatus());
        discountListRespDto.setStatusDesc(DiscountStatusEnum.get(discount.getStatus()).getDesc());
        discountListRespDto.setRemark(discount.getRemark());
        // Approve status and its description are set only when the stored code maps to an enum
        // value; otherwise both stay unset.
        ApproveStatusEnum approveStatusEnum = ApproveStatusEnum.get(discount.getApproveStatus());
        if (Objects.nonNull(approveStatusEnum)) {
            discountListRespDto.setApproveStatus(discount.getApproveStatus());
            discountListRespDto.setApproveStatusDesc(approveStatusEnum.getDesc());
        }
        discountListRespDto.setUpdateTime(discount.getUpdateTime());
        // A failed name lookup is logged and leaves updaterName empty instead of failing the
        // detail.
        try {
            Map<Long, String> userId2NameMap = scrmUserService.getNameByIds(Sets.newHashSet(discount.getUpdateBy()));
            if (MapUtils.isNotEmpty(userId2NameMap)) {
                discountListRespDto.setUpdaterName(userId2NameMap.get(discount.getUpdateBy()));
            }
        } catch (Exception e) {
            log.error("\u8c03\u7528scrm\u7cfb\u7edf\u7684getNameByIds\u7684\u63a5\u53e3\u53d1\u751f\u5f02\u5e38:", e);
        }

        return discountListRespDto;
    }

    /**
     * paidAmount is the whole front money when the order is PAID and 0 otherwise; totalAmount and
     * shouldPayAmount are the front money in both cases.
     */
    private OrderDto buildOrderDto(OrderForDiscount orderForDiscount, List<PayRecord> payRecords) {
        OrderDto orderDto = new OrderDto();
        orderDto.setOrderNo(orderForDiscount.getNum());
        orderDto.setTotalAmount(orderForDiscount.getRealPayAmount());
        orderDto.setPaidAmount(NumberUtils.LONG_ZERO);
        if (orderForDiscount.getPayStatus() == PayStatusEnum.PAID.getValue()) {
            orderDto.setPaidAmount(orderForDiscount.getRealPayAmount());
        }
        orderDto.setShouldPayAmount(orderForDiscount.getRealPayAmount());
        orderDto.setCreateTime(orderForDiscount.getCreateTime());
        orderDto.setSalesId(orderForDiscount.getSalesId());
        orderDto.setPayStatus(orderForDiscount.getPayStatus());
        orderDto.setPayStatusDesc(PayStatusEnum.get(orderForDiscount.getPayStatus()).getDesc());

        // Creator and sales ids share one lookup; when they are the same user the set holds a
        // single id.
        Set<Long> userIds = Sets.newHashSet();
        userIds.add(orderForDiscount.getCreateBy());
        userIds.add(orderForDiscount.getSalesId());
        Map<Long, String> userId2NameMap = null;
        try {
            userId2NameMap = scrmUserService.getNameByIds(userIds);
        } catch (Exception e) {
            log.error("\u8c03\u7528scrm\u7cfb\u7edfgetNameByIds\u63a5\u53e3\u53d1\u751f\u5f02\u5e38:", e);
            // On failure the map becomes empty, so the null check below guards only a null
            // returned by getNameByIds itself.
            userId2NameMap = Maps.newHashMap();
        }
        if (userId2NameMap != null) {
            orderDto.setCreatorName(userId2NameMap.get(orderForDiscount.getCreateBy()));
            orderDto.setSalesName(userId2NameMap.get(orderForDiscount.getSalesId()));
        }
        orderDto.setSalesNodeName(orderForDiscount.getSalesNodeName());
        orderDto.setEntryNodeName(orderForDiscount.getEntryNodeName());
        orderDto.setPerformanceNodeId(orderForDiscount.getPerformanceNodeId());
        orderDto.setPerformanceNodeName(orderForDiscount.getPerformanceNodeName());
        orderDto.setRemark(orderForDiscount.getRemark());
        return orderDto;
    }

    /**
     * Builds the same kind of display row as buildDiscountListRespDto plus the order id and, for
     * student-bound types, the bound student's mobile and name; exam type, update time and updater
     * name are not filled.
     */
    private List<DiscountListRespDto> buildDiscountList(String corpId, Discount discount, Long orderForDiscountId) {
        BizUnit bizUnit = bizUnitMapper.selectByCorpIdAndCode(corpId, discount.getBizUnitCode());
        List<DiscountListRespDto> respDtos = Lists.newArrayList();
        DiscountListRespDto discountListRespDto = new DiscountListRespDto();
        respDtos.add(discountListRespDto);
        discountListRespDto.setDiscountNo(discount.getDiscountNo());
        discountListRespDto.setBizUnitCode(discount.getBizUnitCode());
        discountListRespDto.setBizUnitName(bizUnit.getBizUnitName());
        discountListRespDto.setDiscountName(discount.getName());
        discountListRespDto.setOrderForDiscountId(orderForDiscountId);
        DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discount.getType());
        discountListRespDto.setType(discount.getType());
        discountListRespDto.setTypeDesc(DiscountTypeEnum.get(discount.getType()).getDesc());
        // For OLD_STUDENT discounts the condition holds an OldStudentTypeEnum code shown by its
        // description; other types show the raw condition text.
        if (discountTypeEnum.getValue() == DiscountTypeEnum.OLD_STUDENT.getValue()) {
            int oldStudent = Integer.parseInt(discount.getDiscountCondition());
            discountListRespDto.setCondition(OldStudentTypeEnum.get(oldStudent).getDesc());
        } else {
            discountListRespDto.setCondition(discount.getDiscountCondition());
        }
        // For types in SPECIAL_STUDENT_DISCOUNT_TYPE_IDS one condition-student row is read by corp
        // and discount id and dereferenced without a null check.
        if (SPECIAL_STUDENT_DISCOUNT_TYPE_IDS.contains(discountTypeEnum.getValue())) {
            DiscountConditionStudent conditionStudent = discountConditionStudentMapper.selectByCorpIdAndDiscountId(
                    corpId, discount.getId());
            discountListRespDto.setMobile(conditionStudent.getMobile());
            discountListRespDto.setStudentName(conditionStudent.getStudentName());
        }
        discountListRespDto.setWay(discount.getWay());
        discountListRespDto.setWayDesc(DiscountWayEnum.get(discount.getWay()).getDesc());
        discountListRespDto.setAmount(discount.getAmount());
        discountListRespDto.setApplyScope(true);
        // applyScope is true unless applyAllCourse equals exactly 1.
        if (NumberUtils.INTEGER_ONE.equals(discount.getApplyAllCourse())) {
            discountListRespDto.setApplyScope(false);
        }
        discountListRespDto.setStock(discount.getStock());
        discountListRespDto.setSaleCount(discount.getSaleCount());
        discountListRespDto.setValidateDateStart(discount.getValidateDateStart());
        discountListRespDto.setValidateDateEnd(discount.getValidateDateEnd());
        discountListRespDto.setIsEnabled(discount.getIsEnabled());
        discountListRespDto.setIsEnabledDesc(CommonStatusEnum.get(discount.getIsEnabled()).getDesc());
        discountListRespDto.setStatus(discount.getStatus());
        discountListRespDto.setStatusDesc(DiscountStatusEnum.get(discount.getStatus()).getDesc());
        discountListRespDto.setRemark(discount.getRemark());
        // Approve fields are filled only when the stored code maps to an enum value.
        ApproveStatusEnum approveStatusEnum = ApproveStatusEnum.get(discount.getApproveStatus());
        if (Objects.nonNull(approveStatusEnum)) {
            discountListRespDto.setApproveStatus(discount.getApproveStatus());
            discountListRespDto.setApproveStatusDesc(approveStatusEnum.getDesc());
        }
        return respDtos;
    }

    /**
     * Lists all matching records, unpaged, for calling.
     */
    private List<OrderForDiscountListRespDto> getCallList(OrderForDiscountListReqDto reqDto) {
        // This changes the caller's own request object: paging is turned off and call mode on, so
        // list returns every match with only name and mobile.
        reqDto.setPage(false);
        reqDto.setCall(true);
        return list(reqDto);
    }

    /**
     * Replays orders into the customer center in pages of 50; for each order it sends either its
     * refund data or its payment records, and then the order itself.
     */
    @Override
    public void syncToCustomer(Set<Long> ids) {
        log.info("\u5f00\u59cb\u540c\u6b65\u6570\u636e\u5230\u5ba2\u6237\u4e2d\u5fc3,ids:{}", ids);
        // The count and each page use the same ids argument, so the number of pages matches the
        // rows the page query will return if the data does not change meanwhile.
        Integer count = orderForDiscountMapper.selectCountForSyncToCustomer(ids);
        log.info("\u9700\u8981\u540c\u6b65\uff1a{} \u6761", count);
        int per = 50;
        // Pages are the ceiling of count / 50; e.g. 120 orders give 2 + 1 = 3 pages at offsets 0,
        // 50 and 100, and 0 orders give no pages at all.
        int totalPage = count / per + ((count % per) != 0 ? 1 : 0);
        log.info("\u5206\u6279\u540c\u6b65\u5230\u5ba2\u6237\u4e2d\u5fc3\uff0c\u6bcf\u6b21\u540c\u6b65{}\u6761\uff0c\u4e00\u5171\u540c\u6b65{}\u6b21", per, totalPage);
        for (int i = 0; i < totalPage; i++) {
            int offset = per * i;
            List<OrderForDiscount> orderForDiscounts = orderForDiscountMapper.selectPageForSyncToCustomer(
                    offset, per, ids);
            for (OrderForDiscount orderForDiscount : orderForDiscounts) {
                // Each order has its own try, so one failure is logged and the loop moves on to
                // the next order.
                try {
                    Student student = studentMapper.selectByPrimaryKey(orderForDiscount.getStudentId());
                    // An order whose student is missing is skipped with a warning, because the
                    // customer center needs the student's customerNum.
                    if (student == null) {
                        log.warn("\u540c\u6b65\u8ba2\u5355\u5230\u5ba2\u6237\u4e2d\u5fc3\u5931\u8d25,\u83b7\u53d6\u4e0d\u5230student\u4fe1\u606f,orderForDiscountId:{}", orderForDiscount.getId());
                        continue;
                    }
                    String customerNum = student.getCustomerNum();
                    OrderReq orderReq = new OrderReq();
                    orderReq.setBizId(orderForDiscount.getBizId());
                    orderReq.setProductLineId("");
                    orderReq.setSource(permissionPrefix);
                    orderReq.setOrderNo(orderForDiscount.getNum());
                    // Sku fields are sent empty here, whereas add sends the discount's number and
                    // name.
                    orderReq.setSkuNo("");
                    orderReq.setSkuName("");
                    orderReq.setSkuImgUrl("");
                    orderReq.setCustomerNum(customerNum);
                    orderReq.setOrderAmount(orderForDiscount.getRealPayAmount());
                    orderReq.setPaidAmount(orderForDiscount.getRealPayAmount());
                    // Pay status is translated into the customer center's enum; amounts default to
                    // the full front money and refund fields to none, and the refund branch below
                    // may override them.
                    cn.mirevo.customer.center.enums.PayStatusEnum payStatusEnum = PayStatus2CustomerUtil.trans2Customer(orderForDiscount.getPayStatus());
                    orderReq.setPayStatus(payStatusEnum.getValue());
                    orderReq.setRefundStatus(RefundStatusEnum.NONE.getValue());
                    orderReq.setRefundNo("");
                    orderReq.setRefundAmount(0L);

                    // Refunded orders are marked REFUNDED and take number and amount from the
                    // refund row found by the order's refundNo; if none is found they keep the
                    // empty number and 0, and no payment records are sent.
                    if (NumberUtils.INTEGER_ONE.equals(orderForDiscount.getIsRefund())) {
                        orderReq.setRefundStatus(RefundStatusEnum.REFUNDED.getValue());
                        OrderForDiscountRefund orderForDiscountRefund =
                                orderForDiscountRefundMapper.selectByCorpIdAndRefundNo(orderForDiscount.getCorpId(), orderForDiscount.getRefundNo());
                        if (orderForDiscountRefund != null) {
                            orderReq.setRefundNo(orderForDiscountRefund.getRefundNo());
                            orderReq.setRefundAmount(orderForDiscountRefund.getRefundAmount());
                        } else {
                            log.info("\u901a\u8fc7RefundNo\u67e5\u8be2\u4e0d\u5230\u9000\u6b3e\u4fe1\u606f,orderForDiscountId:{}", orderForDiscount.getId());
                        }
                    } else {
                        // For unrefunded orders every payment record is sent before the order
                        // itself, using one request object whose fields are overwritten per
                        // record.
                        OrderRecordReq orderRecordReq = new OrderRecordReq();
                        orderRecordReq.setBizId(orderForDiscount.getBizId());
                        orderRecordReq.setSource(permissionPrefix);
                        orderRecordReq.setProductLineId("");
                        orderRecordReq.setOrderNo(orderForDiscount.getNum());

                        List<PayRecord> payRecords = payRecordMapper.selectListByParams(orderForDiscount.getCorpId(),
                                Arrays.asList(orderForDiscount.getId()),
                                PayRecordBusinessTypeEnum.ORDER_FOR_DISCOUNT.getValue(), true);

                        // caches pay channel id -> channel type
                        Map<Long, Integer> recordChannelIdMap = new HashMap<>();
                        for (PayRecord payRecord : payRecords) {

                            // Channel type resets to -1 per record; channels that were not found
                            // are not cached, so they are queried again each time they appear.
                            orderRecordReq.setChannelType(-1);
                            if (recordChannelIdMap.containsKey(payRecord.getPayChannelId())) {
                                orderRecordReq.setChannelType(recordChannelIdMap.get(payRecord.getPayChannelId()));
                            } else {
                                PayChannel payChannel = payChannelMapper.selectByPrimaryKey(payRecord.getPayChannelId());
                                if (payChannel != null) {
                                    orderRecordReq.setChannelType(payChannel.getChannelType());
                                    recordChannelIdMap.put(payRecord.getPayChannelId(), payChannel.getChannelType());
                                }

                            }
                            // The pay number falls back to the order number when the record has no
                            // out trade number.
                            orderRecordReq.setPayNo(StringUtils.isNotBlank(payRecord.getOutTradeNum()) ? payRecord.getOutTradeNum() : orderForDiscount.getNum());
                            orderRecordReq.setPayAmount(payRecord.getAmount());
                            orderRecordReq.setPayTime(payRecord.getCreateTime());

                            log.info("orderRecordReq:{}", orderRecordReq);
                            ccCustomerOrderService.addOrderPayRecord(orderRecordReq);
                        }
                    }
                    // These fields are common to both branches and are set just before the order
                    // is sent.
                    orderReq.setCreateTime(orderForDiscount.getCreateTime());
                    orderReq.setUserId(orderForDiscount.getSalesId());
                    orderReq.setCreateBy(orderForDiscount.getCreateBy());
                    orderReq.setIsDeleted(0);
                    log.info("orderReq:{}", orderReq);
                    ccCustomerOrderService.addOrder(orderReq);
                } catch (Exception e) {
                    log.error("\u540c\u6b65\u8ba2\u5355\u6570\u636e\u5230\u5ba2\u6237\u4e2d\u5fc3\u5f02\u5e38,orderForDiscountId:{}",
                            orderForDiscount.getId(), e);
                }
            }
        }
        log.info("\u7ed3\u675f\u540c\u6b65\u6570\u636e\u5230\u5ba2\u6237\u4e2d\u5fc3");
    }

    /**
     * Registers a mobile in the XbbMobile table for the current corp and business, refusing a
     * mobile already registered there.
     */
    @Override
    public void addOldStudentDiscountMobile(AddOldStudentDiscountMobileDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("oldStudentDiscount reqDto:{}, operatorId:{}", reqDto, userInfo.getId());
        reqDto.validateParams();
        String corpId = userInfo.getCorpId();
        Long bizId = userInfo.getBizId();
        XbbMobile xbbMobile = xbbMobileMapper.queryByMobile(corpId, reqDto.getMobile());
        // A mobile that already has a row in this corp is rejected with a parameter error.
        if (xbbMobile != null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "\u624b\u673a\u53f7\u5df2\u5b58\u5728\u8001\u5e08\u4f18\u60e0");
        }
        xbbMobile = new XbbMobile();
        xbbMobile.setMobile(reqDto.getMobile());
        xbbMobile.setCorpId(corpId);
        xbbMobile.setBizId(bizId);
        xbbMobileMapper.insert(xbbMobile);

    }

    /**
     * Replays purchase, pay and refund events for orders in the same pages of 50 as
     * syncToCustomer, caching customer numbers and discounts across all pages of one run.
     */
    @Override
    public void syncEventToCustomer(Set<Long> ids) {
        log.info("\u5f00\u59cb\u540c\u6b65[\u4f18\u60e0\u5238\u8ba2\u5355]\u76f8\u5173\u4e8b\u4ef6\u5230\u5ba2\u6237\u4e2d\u5fc3,ids:{}", ids);
        // The count is unboxed into an int here, and pages are the ceiling of count / 50, as in
        // syncToCustomer.
        int count = orderForDiscountMapper.selectCountForSyncToCustomer(ids);
        log.info("\u9700\u8981\u540c\u6b65\uff1a{} \u6761", count);
        int per = 50;
        int totalPage = count / per + ((count % per) != 0 ? 1 : 0);
        log.info("\u5206\u6279\u540c\u6b65\u5230\u5ba2\u6237\u4e2d\u5fc3\uff0c\u6bcf\u6b21\u540c\u6b65{}\u6761\uff0c\u4e00\u5171\u540c\u6b65{}\u6b21", per, totalPage);
        // caches to avoid repeated student and discount lookups
        Map<Long, String> studentIdCustomerNumMap = new HashMap<>();
        Map<Long, Discount> discountIdAndDiscountMap = new HashMap<>();
        for (int i = 0; i < totalPage; i++) {
            int offset = per * i;
            List<OrderForDiscount> orders = orderForDiscountMapper.selectPageForSyncToCustomer(
                    offset, per, ids);
            for (OrderForDiscount order : orders) {
                // A cache miss happens when there is no entry or the cached customer number is
                // blank, so a student whose customerNum is blank is read again for each of their
                // orders.
                String customerNum = studentIdCustomerNumMap.get(order.getStudentId());
                if (StringUtils.isBlank(customerNum)) {
                    // The student and discount lookups sit outside any try, so an exception there
                    // ends the whole run instead of skipping one order.
                    Student student = studentMapper.selectByPrimaryKey(order.getStudentId());
                    if (student == null) {
                        log.warn("syncEventToCustomer\uff0c\u540c\u6b65\u4e8b\u4ef6\u5230\u5ba2\u6237\u4e2d\u5fc3\u5931\u8d25\uff0c\u901a\u8fc7order\u67e5\u8be2\u4e0d\u5230\u5b66\u5458customerNum\uff0corderId:{}", order.getId());
                        // An order whose student is missing is skipped with a warning and gets
                        // neither purchase nor refund events.
                        continue;
                    }
                    customerNum = student.getCustomerNum();
                    studentIdCustomerNumMap.put(student.getId(), student.getCustomerNum());
                }

                Discount discount = discountIdAndDiscountMap.get(order.getDiscountId());
                if (discount == null) {
                    // The discount is cached by its own id, which equals the order's discountId
                    // used as the lookup key.
                    Discount discountSelect = discountMapper.selectByPrimaryKey(order.getDiscountId());
                    discountIdAndDiscountMap.put(discountSelect.getId(), discountSelect);
                    discount = discountSelect;
                }

                // A failure of the purchase or pay events is logged and does not stop the refund
                // event below.
                try {
                    syncToCustomerEvent(order, discount, customerNum);
                } catch (Exception e) {
                    log.error("syncEventToCustomer\uff0c\u540c\u6b65\u4e8b\u4ef6\u5230\u5ba2\u6237\u4e2d\u5fc3\u5f02\u5e38\uff0corderId:{}", order.getId(), e);
                }
                // refunded orders also get a refund event
                if (NumberUtils.INTEGER_ONE.equals(order.getIsRefund())) {
                    OrderForDiscountRefund orderForDiscountRefund =
                            orderForDiscountRefundMapper.selectByCorpIdAndRefundNo(order.getCorpId(), order.getRefundNo());
                    // A refunded order gets a refund event only when its refund row is found by
                    // refundNo; otherwise it is skipped without logging.
                    if (orderForDiscountRefund != null) {
                        try {
                            buildOrderRefundEventAndReq(order, orderForDiscountRefund, customerNum, discount);
                        } catch (Exception e) {
                            log.error("syncEventToCustomer\uff0c\u540c\u6b65\u4e8b\u4ef6\u5230\u5ba2\u6237\u4e2d\u5fc3\u5f02\u5e38\uff0corderId:{}", order.getId(), e);
                        }
                    }
                }

            }
        }
        log.info("\u7ed3\u675f\u540c\u6b65[\u4f18\u60e0\u5238\u8ba2\u5355]\u76f8\u5173\u4e8b\u4ef6\u5230\u5ba2\u6237\u4e2d\u5fc3");
    }

    /**
     * Sends one ORDER_REFUND event timed at the refund row's creation; the refund time inside is
     * the row's approve-pass time, and the refund way is shown by description, or by a fixed
     * fallback text when the code is unknown.
     */
    void buildOrderRefundEventAndReq(OrderForDiscount order, OrderForDiscountRefund orderRefund,
                                                     String customerNum, Discount discount) {
        CustomerEventReq req = new CustomerEventReq();
        req.setBizId(order.getBizId());
        req.setProductLineId("");
        req.setSource(permissionPrefix);
        req.setUserId(order.getSalesId());
        req.setWeworkUserNum("");
        req.setEventType(EventType.ORDER_REFUND.getCode());
        req.setCustomerNum(customerNum);
        req.setEventTime(orderRefund.getCreateTime());

        EventData eventData = new EventData();
        eventData.setOrderNo(order.getNum());
        eventData.setOrderType(OrderTypeEnum.DISCOUNT_ORDER.getDesc());
        eventData.setRefundNo(orderRefund.getRefundNo());
        eventData.setRefundAmount(orderRefund.getRefundAmount());
        eventData.setRefundTime(orderRefund.getApprovePassTime());
        RefundWayEnum refundWayEnum = RefundWayEnum.get(orderRefund.getRefundWay());
        eventData.setRefundTypeDesc(refundWayEnum != null ? refundWayEnum.getDesc() : "\u672a\u77e5");
        req.setEventData(eventData);

        EventModule module  = new EventModule();
        module.setType(ModuleType.TRADE.getCode());
        module.setName(ModuleType.TRADE.getDesc());
        // The module is attached before its product fields are set; it is the same object, so the
        // sent request still carries them.
        eventData.setModule(module);
        // A null discount leaves product fields unset; the product id here is the discount number,
        // not the database id.
        if (discount != null) {
            module.setProductId(discount.getDiscountNo());
            module.setProductName(discount.getName());
        }
        log.info("syncToCustomerEventByOrderRefund req:{}", req);
        ccCustomerEventService.add(req);
    }

    /**
     * Sends the PURCHASE_ORDER event and then, for PART_PAID or PAID orders, one PAY_ORDER event
     * per payment record; discount must be non-null because its fields are read directly.
     */
    void syncToCustomerEvent(OrderForDiscount order, Discount discount, String customerNum) {
        log.info("syncToCustomerEvent order:{},discount:{},customerNum:{}", order, discount, customerNum);
        EventData purchaseOrderEventData = new EventData();
        purchaseOrderEventData.setOrderNo(order.getNum());
        purchaseOrderEventData.setOrderType(OrderTypeEnum.DISCOUNT_ORDER.getDesc());
        purchaseOrderEventData.setOrderAmount(order.getRealPayAmount());
        purchaseOrderEventData.setCreateTime(order.getCreateTime());

        // One module object is shared by the purchase and pay event data, so both name the same
        // discount by its number.
        EventModule module = new EventModule();
        purchaseOrderEventData.setModule(module);
        module.setType(ModuleType.TRADE.getCode());
        module.setName(ModuleType.TRADE.getDesc());
        module.setProductId(discount.getDiscountNo());
        module.setProductName(discount.getName());

        CustomerEventReq req = new CustomerEventReq();
        req.setBizId(order.getBizId());
        req.setProductLineId("");
        req.setSource(permissionPrefix);
        req.setUserId(order.getSalesId());
        req.setWeworkUserNum("");
        req.setCustomerNum(customerNum);
        req.setEventType(EventType.PURCHASE_ORDER.getCode());
        req.setEventTime(order.getCreateTime());
        req.setEventData(purchaseOrderEventData);
        log.info("ccCustomerEventService.add \u540c\u6b65\u8d2d\u4e70\u8ba2\u5355\u4e8b\u4ef6 req:{}", req);
        ccCustomerEventService.add(req);

        // Unpaid orders stop after the purchase event; pay events are sent only for part paid or
        // paid orders.
        if (PayStatusEnum.PART_PAID.getValue() == order.getPayStatus() || PayStatusEnum.PAID.getValue() == order.getPayStatus()) {
            EventData payOrderEventData = new EventData();
            payOrderEventData.setModule(module);
            payOrderEventData.setOrderNo(order.getNum());
            payOrderEventData.setOrderType(OrderTypeEnum.DISCOUNT_ORDER.getDesc());

            List<PayRecord> payRecords = payRecordMapper.selectListByParams(order.getCorpId(),
                    Arrays.asList(order.getId()), PayRecordBusinessTypeEnum.ORDER_FOR_DISCOUNT.getValue(), true);
            // req is the same object already sent as the purchase event; it is re-typed here and
            // its data and time overwritten per record, e.g. two records send two pay events, each
            // with its own amount and time.
            req.setEventType(EventType.PAY_ORDER.getCode());
            for (PayRecord payRecord : payRecords) {
                payOrderEventData.setPayChannelName(payRecord.getPayChannelName());
                payOrderEventData.setPayAmount(payRecord.getAmount());
                payOrderEventData.setPayTime(payRecord.getCreateTime());
                req.setEventData(payOrderEventData);
                // Event time is the record's creation time, or its update time once the record is
                // PAID, matching the rule in buildEventAndReqByEventData.
                req.setEventTime(payRecord.getCreateTime());
                if (PayStatusEnum.PAID.getValue() == payRecord.getStatus()) {
                    req.setEventTime(payRecord.getUpdateTime());
                }
                log.info("ccCustomerEventService.add \u540c\u6b65\u652f\u4ed8\u8ba2\u5355\u4e8b\u4ef6 req:{}", req);
                ccCustomerEventService.add(req);
            }
        }
    }
}
