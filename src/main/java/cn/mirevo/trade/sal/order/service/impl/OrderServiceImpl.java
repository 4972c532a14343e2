/*
 * Creates, lists, details and updates course orders, keeping their payment state, protocol rule
 * stage, finance reports and outside copies in step. add inserts the order and its course, stage,
 * qualifier, extension, share, protocol rule and discount rows in one transaction, then pushes to
 * CRM and the customer center, where failures are only logged. Payments enter through
 * handlePaySucceed, which takes a per-order Redis lock, re-reads the order, adds the paid amount
 * and advances the protocol stage. Refunds enter through updateRefundStatus. The due amount is
 * total plus stay fee minus discount, and several views zero what is left once an order is paid or
 * refunded.
 */
package cn.mirevo.trade.sal.order.service.impl;

import cn.mirevo.customer.center.dto.req.order.OrderReq;
import cn.mirevo.customer.center.dto.req.order.SetOrderPayStatusReq;
import cn.mirevo.customer.center.service.CcCustomerOrderService;
import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.CarryStatusEnum;
import cn.mirevo.trade.common.enums.ContractSignStatusEnum;
import cn.mirevo.trade.common.enums.ContractUsedTypeEnum;
import cn.mirevo.trade.common.enums.InvoiceStatusEnum;
import cn.mirevo.trade.common.enums.OrderTypeEnum;
import cn.mirevo.trade.common.enums.PayRecordBusinessTypeEnum;
import cn.mirevo.trade.common.enums.PayStatusEnum;
import cn.mirevo.trade.common.enums.RefundStatusEnum;
import cn.mirevo.trade.common.enums.VerifyStatusEnum;
import cn.mirevo.trade.common.utils.IdGen;
import cn.mirevo.trade.common.utils.PayStatus2CustomerUtil;
import cn.mirevo.trade.common.utils.RedisDistributedLock;
import cn.mirevo.trade.common.utils.RefundStatus2CustomerUtil;
import cn.mirevo.trade.dal.common.entity.Position;
import cn.mirevo.trade.dal.common.mapper.BizUnitMapper;
import cn.mirevo.trade.dal.common.mapper.CorpProtocolMapper;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.common.mapper.PositionMapper;
import cn.mirevo.trade.dal.common.mapper.ProductTypeMapper;
import cn.mirevo.trade.dal.course.dto.CourseQueryResult;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.order.dto.OrderQueryResult;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderContract;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.OrderExtension;
import cn.mirevo.trade.dal.order.entity.OrderForDiscount;
import cn.mirevo.trade.dal.order.entity.OrderProductProtocolRule;
import cn.mirevo.trade.dal.order.entity.OrderProtocolRule;
import cn.mirevo.trade.dal.order.entity.OrderQualifier;
import cn.mirevo.trade.dal.order.entity.OrderShare;
import cn.mirevo.trade.dal.order.entity.PayRecord;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.OrderContractMapper;
import cn.mirevo.trade.dal.order.mapper.OrderContractSmsMapper;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.OrderExtensionMapper;
import cn.mirevo.trade.dal.order.mapper.OrderForDiscountMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.OrderProductProtocolRuleMapper;
import cn.mirevo.trade.dal.order.mapper.OrderProtocolRuleMapper;
import cn.mirevo.trade.dal.order.mapper.OrderQualifierMapper;
import cn.mirevo.trade.dal.order.mapper.OrderShareMapper;
import cn.mirevo.trade.dal.order.mapper.PayRecordMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundPriceSpreadMapper;
import cn.mirevo.trade.dto.OrderListReqDto;
import cn.mirevo.trade.dto.OrderQuery;
import cn.mirevo.trade.sal.common.enums.ActionEnum;
import cn.mirevo.trade.sal.common.enums.JudgeFunctionEnum;
import cn.mirevo.trade.sal.common.enums.ProtocolCodeEnum;
import cn.mirevo.trade.sal.common.service.CommonService;
import cn.mirevo.trade.sal.common.service.PositionService;
import cn.mirevo.trade.sal.common.service.UserBizUnitService;
import cn.mirevo.trade.sal.course.dto.resp.CourseListRespDto;
import cn.mirevo.trade.sal.course.service.CourseService;
import cn.mirevo.trade.sal.discount.dto.DiscountDto;
import cn.mirevo.trade.sal.discount.dto.QualifierDto;
import cn.mirevo.trade.sal.discount.service.DiscountService;
import cn.mirevo.trade.sal.finance.service.FinanceService;
import cn.mirevo.trade.sal.order.dto.OrderDto;
import cn.mirevo.trade.sal.order.dto.StudentDto;
import cn.mirevo.trade.sal.order.req.DiscountAmountReqDto;
import cn.mirevo.trade.sal.order.req.OrderAddReqDto;
import cn.mirevo.trade.sal.order.resp.DiscountAmountRespDto;
import cn.mirevo.trade.sal.order.resp.OrderContractRespDto;
import cn.mirevo.trade.sal.order.resp.OrderDetailRespDto;
import cn.mirevo.trade.sal.order.resp.OrderListRespDto;
import cn.mirevo.trade.sal.order.resp.QueryOrderAmountRespDto;
import cn.mirevo.trade.sal.order.service.OrderCourseStageService;
import cn.mirevo.trade.sal.order.service.OrderDiscountService;
import cn.mirevo.trade.sal.order.service.OrderExtensionService;
import cn.mirevo.trade.sal.order.service.OrderService;
import cn.mirevo.trade.sal.order.service.PayService;
import cn.mirevo.trade.sal.order.service.StudentService;
import cn.mirevo.trade.sal.order.service.TradeSyncService;
import cn.mirevo.trade.sal.product.resp.DownPayRuleDto;
import cn.mirevo.trade.sal.product.resp.ProductListRespDto;
import cn.mirevo.trade.sal.product.resp.ProductProtocolRuleRespDto;
import cn.mirevo.trade.sal.product.service.ProductProtocolRuleService;
import cn.mirevo.trade.sal.product.service.ProductService;
import cn.mirevo.trade.sal.teaching.info.service.ClassService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.BaseUtils;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.OrgRespDto;
import com.kuaike.scrm.common.utils.LoginUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

import javax.annotation.Resource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * 课程订单
 */
@Service
public class OrderServiceImpl implements OrderService {

    private static final Logger log = LoggerFactory.getLogger(OrderServiceImpl.class);

    /**
     * Sent as the source on each customer-center request built here, in syncOrderToCustomerCenter
     * and in the pay-status update of handlePaySucceed.
     */
    @Value("${permission.prefix}")
    private String permissionPrefix;

    @Resource
    private OrderMapper orderMapper;
    @Resource
    private OrderCourseMapper orderCourseMapper;
    @Resource
    private OrderProtocolRuleMapper orderProtocolRuleMapper;
    @Resource
    private OrderQualifierMapper orderQualifierMapper;
    @Resource
    private OrderShareMapper orderShareMapper;
    @Resource
    private OrderExtensionMapper orderExtensionMapper;
    @Resource
    private OrderContractMapper orderContractMapper;
    @Resource
    private OrderContractSmsMapper orderContractSmsMapper;
    @Resource
    private OrderForDiscountMapper orderForDiscountMapper;
    @Resource
    private OrderProductProtocolRuleMapper orderProductProtocolRuleMapper;
    /**
     * Finds the latest completed price-spread record for an order; when one exists, its stored
     * values replace product rule amounts in getOrderDto, currentRule, getDownPayAmount and
     * queryOrderAmount.
     */
    @Resource
    private OrderRefundPriceSpreadMapper priceSpreadMapper;
    @Resource
    private PayRecordMapper payRecordMapper;
    @Resource
    private StudentMapper studentMapper;
    @Resource
    private CourseMapper courseMapper;
    @Resource
    private ProductMapper productMapper;
    @Resource
    private PositionMapper positionMapper;
    @Resource
    private BizUnitMapper bizUnitMapper;
    @Resource
    private ExamTypeMapper examTypeMapper;
    @Resource
    private ProductTypeMapper productTypeMapper;
    @Resource
    private CorpProtocolMapper corpProtocolMapper;
    /**
     * Issues the order number in add; that number is then the key for contracts, transfer lookups
     * and the customer center.
     */
    @Resource
    private IdGen idGen;
    /**
     * Serializes handlePaySucceed per corp and order, so concurrent paid messages for one order
     * apply their amounts one after another.
     */
    @Resource
    private RedisDistributedLock distributedLock;

    @Autowired
    private StudentService studentService;
    @Autowired
    private OrderDiscountService orderDiscountService;
    @Autowired
    private OrderCourseStageService orderCourseStageService;
    @Autowired
    private OrderExtensionService orderExtensionService;
    @Autowired
    private PayService payService;
    @Autowired
    private TradeSyncService tradeSyncService;
    @Autowired
    private DiscountService discountService;
    @Autowired
    private FinanceService financeService;
    @Autowired
    private ClassService classService;
    @Autowired
    private ProductProtocolRuleService productProtocolRuleService;
    @Autowired
    private ProductService productService;
    @Autowired
    private CourseService courseService;
    @Autowired
    private PositionService positionService;
    @Autowired
    private CommonService commonService;
    @Autowired
    private UserBizUnitService userBizUnitService;
    @Autowired
    private UserRoleCommonService userRoleCommonService;
    @Autowired
    private ScrmUserService scrmUserService;
    @Autowired
    private NodeService nodeService;
    @Autowired
    private CcCustomerOrderService ccCustomerOrderService;

    /**
     * Creates an order from the request and returns its new order number. All steps through the
     * finance reports run in one transaction that rolls back on any exception, including the
     * Assert failures below. The CRM and customer-center pushes at the end catch their own
     * exceptions, so a failed push leaves the order saved.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public String add(OrderAddReqDto reqDto) {
        // A logged-in user is required: corp, biz and user ids come from it and scope every lookup
        // and insert below.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("add order, reqDto:{}, operatorId:{}", reqDto, userInfo.getId());
        reqDto.validateParam(null);
        String corpId = userInfo.getCorpId();
        Long bizId = userInfo.getBizId();
        Long userId = userInfo.getId();

        // The course is found by corp and course code, and the product through the course's
        // product id, so a code from another corp fails here.
        Course course = courseMapper.queryByCorpAndCode(corpId, reqDto.getCourseCode());
        Assert.notNull(course, "课程不存在");
        Product product = productMapper.selectById(corpId, course.getProductId());
        Assert.notNull(product, "产品不存在");

        // 学员：转课时沿用原学员，否则按手机号新增或更新
        StudentDto studentDto = reqDto.getStudentDto();
        // A request that already carries a student id keeps that student; otherwise
        // handleOrderStudent resolves or creates one from the DTO and its id is used.
        Long studentId = studentDto.getId();
        if (Objects.isNull(studentId)) {
            studentId = studentService.handleOrderStudent(corpId, bizId, studentDto, userId);
        }
        Student student = studentMapper.selectByPrimaryKey(studentId);
        Assert.notNull(student, "学员不存在");
        // The corp check makes a supplied id from another corp fail with the same message as a
        // missing student.
        Assert.isTrue(Objects.equals(student.getCorpId(), corpId), "学员不存在");

        // 优惠
        List<DiscountAmountRespDto> discountAmountRespDtos = Collections.emptyList();
        // Discounts are priced only when the request lists some. The student's stored mobile is
        // sent rather than any mobile on the request, and the order number is null because the
        // order does not exist yet. With no discounts the list stays empty and every later
        // discount step is skipped.
        if (CollectionUtils.isNotEmpty(reqDto.getDiscountDtos())) {
            DiscountAmountReqDto discountAmountReqDto = new DiscountAmountReqDto();
            discountAmountReqDto.setMobile(student.getMobile());
            discountAmountReqDto.setCourseCode(reqDto.getCourseCode());
            discountAmountReqDto.setPositionId(reqDto.getPositionId());
            discountAmountReqDto.setTotalAmount(reqDto.getTotalAmount());
            discountAmountReqDto.setStayFee(reqDto.getStayFee());
            discountAmountReqDto.setDiscountDtos(reqDto.getDiscountDtos());
            discountAmountReqDto.setProtocolOrderNo(reqDto.getProtocolOrderNo());
            // Admission number and interview score reach the pricing only when qualifier data was
            // sent.
            Optional.ofNullable(reqDto.getQualifierDto()).ifPresent(q -> {
                discountAmountReqDto.setAdmissionNumber(q.getAdmissionNumber());
                discountAmountReqDto.setInterviewScore(q.getInterviewScore());
            });
            discountAmountRespDtos = orderDiscountService.calcDiscountAmount(discountAmountReqDto, null);
        }

        Order order = reqDto.toEntity(userInfo);
        // The generated number replaces anything toEntity set, so the request cannot choose the
        // order number.
        order.setOrderNo(idGen.getNum());
        order.setStudentId(studentId);
        // The student's mobile is used only when the request gave a blank one.
        if (StringUtils.isBlank(order.getMobile())) {
            order.setMobile(student.getMobile());
        }
        order.setProtocolOrderNo(Optional.ofNullable(reqDto.getProtocolOrderNo()).orElse(""));
        order.setProtocolCode(product.getProtocolCode());
        // The exam period is parsed only when it is all digits: "12" gives 12, while "12 months",
        // blank or null give 0. A digit string beyond the int range still reaches Integer.valueOf
        // and throws NumberFormatException.
        order.setPeriod(StringUtils.isNumeric(product.getExamPeriod()) ? Integer.valueOf(product.getExamPeriod()) : NumberUtils.INTEGER_ZERO);
        order.setStayFee(Optional.ofNullable(reqDto.getStayFee()).orElse(NumberUtils.LONG_ZERO));
        // The stored discount is the sum of every computed amount, e.g. 3000 + 2000 = 5000; with
        // no discounts the value set by toEntity stands.
        if (CollectionUtils.isNotEmpty(discountAmountRespDtos)) {
            order.setDiscountAmount(discountAmountRespDtos.stream().mapToLong(DiscountAmountRespDto::getDiscountAmount).sum());
        }
        order.setCompanyTag(Optional.ofNullable(reqDto.getCompanyTag()).orElse(""));
        order.setAttachmentName(Optional.ofNullable(reqDto.getAttachmentName()).orElse(""));
        order.setAttachmentUrl(Optional.ofNullable(reqDto.getAttachmentUrl()).orElse(""));
        order.setPriceSpreadAmount(NumberUtils.LONG_ZERO);
        order.setIsRefundPriceSpread(NumberUtils.INTEGER_ZERO);
        order.setContractSignSmsFlag(NumberUtils.INTEGER_ZERO);
        order.setRefundStatus(RefundStatusEnum.NONE.getValue());
        // 已收金额 = 已付定金 + 结转金额
        long paidAmount = order.getPaidFrontAmount() + order.getCarriedAmount();
        order.setPaidAmount(paidAmount);
        // Pay status must be computed after the total, stay fee, discount and paid amount are all
        // set on the order, because calcPayStatus reads all four.
        order.setPayStatus(calcPayStatus(order));
        // Node ids and names are filled before the insert so they are stored with the order row.
        fillNodes(order, userInfo);
        // Every later row takes order.getId(), so this insert has to come first.
        orderMapper.insertSelective(order);

        // 订单课程
        OrderCourse orderCourse = new OrderCourse();
        orderCourse.setBizId(bizId);
        orderCourse.setCorpId(corpId);
        orderCourse.setOrderId(order.getId());
        orderCourse.setProductId(product.getId());
        orderCourse.setCourseId(course.getId());
        // 0 marks an order course without a position; detail looks a position up only for ids
        // above 0.
        orderCourse.setPositionId(NumberUtils.LONG_ZERO);
        // A position number that does not resolve in this corp aborts the whole order instead of
        // being stored as 0.
        if (StringUtils.isNotBlank(reqDto.getPositionId())) {
            Position position = positionMapper.selectByCorpIdAndNum(corpId, reqDto.getPositionId());
            Assert.notNull(position, "职位不存在");
            orderCourse.setPositionId(position.getId());
        }
        orderCourse.setBizUnitCode(product.getBizUnitCode());
        orderCourse.setCourseEndDate(course.getEndDate());
        // Fees are copied from the product at order time, with null stored as 0.
        orderCourse.setTuitionFee(Optional.ofNullable(product.getTuitionFee()).orElse(NumberUtils.LONG_ZERO));
        orderCourse.setExtraFee(Optional.ofNullable(product.getExtraFee()).orElse(NumberUtils.LONG_ZERO));
        orderCourse.setCarryStatus(CarryStatusEnum.NOT_CARRY.getValue());
        orderCourseMapper.insertSelective(orderCourse);
        // Stage rows are built from the saved order course, so this call has to follow its insert.
        orderCourseStageService.batchInsert(orderCourse);

        // 资格信息
        if (Objects.nonNull(reqDto.getQualifierDto())) {
            // Qualifier fields are copied by matching property names, then corp and order id are
            // set over whatever was copied.
            OrderQualifier orderQualifier = new OrderQualifier();
            BeanUtils.copyProperties(reqDto.getQualifierDto(), orderQualifier);
            orderQualifier.setCorpId(corpId);
            orderQualifier.setOrderId(order.getId());
            orderQualifierMapper.insertSelective(orderQualifier);
        }

        // 扩展信息
        OrderExtension orderExtension = new OrderExtension();
        orderExtension.setStudyPhaseSubject(reqDto.getStudyPhaseSubject());
        // The old-student flag is worked out from the inserted order and stored as 1 or 0.
        orderExtension.setIsOldStudent(orderExtensionService.isOldStudentOrder(order) ? NumberUtils.INTEGER_ONE : NumberUtils.INTEGER_ZERO);
        orderExtensionService.insertOrderExtension(order, orderExtension);

        // 分享人
        if (CollectionUtils.isNotEmpty(reqDto.getShareUserIds())) {
            // One share row per listed user id; the list is not deduplicated, so a repeated id
            // yields a repeated row.
            List<OrderShare> orderShares = Lists.newArrayList();
            for (Long shareUserId : reqDto.getShareUserIds()) {
                OrderShare orderShare = new OrderShare();
                orderShare.setBizId(bizId);
                orderShare.setCorpId(corpId);
                orderShare.setOrderId(order.getId());
                orderShare.setShareUserId(shareUserId);
                orderShare.setCreateBy(userId);
                orderShare.setCreateTime(new Date());
                orderShare.setUpdateBy(userId);
                orderShare.setUpdateTime(new Date());
                orderShares.add(orderShare);
            }
            orderShareMapper.batchInsert(orderShares);
        }

        // 订单协议规则：首付类协议从先交规则开始，其余协议待成绩判定
        if (ProtocolCodeEnum.hasRule(order.getProtocolCode())) {
            OrderProtocolRule orderProtocolRule = new OrderProtocolRule();
            orderProtocolRule.setCorpId(corpId);
            orderProtocolRule.setOrderId(order.getId());
            // Rule id 0, an empty action and false flags are the values kept when the protocol is
            // not down-payment or its product has no down-pay rule.
            orderProtocolRule.setCurrentRuleId(NumberUtils.LONG_ZERO);
            orderProtocolRule.setAction("");
            orderProtocolRule.setActionFinished(false);
            orderProtocolRule.setDownPayProtocol(ProtocolCodeEnum.isDownPayProtocol(order.getProtocolCode()));
            orderProtocolRule.setDownPaid(false);
            if (orderProtocolRule.getDownPayProtocol()) {
                DownPayRuleDto downPayRule = productProtocolRuleService.getDownPayRule(corpId, product.getId(), order.getProtocolCode());
                if (Objects.nonNull(downPayRule)) {
                    orderProtocolRule.setCurrentRuleId(downPayRule.getProtocolRuleId());
                    orderProtocolRule.setAction(downPayRule.getAction());
                    // The down payment counts as met when the amount already received covers the
                    // rule. Against 100000, receiving 70000 leaves both flags false, while 120000
                    // marks the down payment met and, through the next line, the action finished.
                    orderProtocolRule.setDownPaid(paidAmount >= downPayRule.getAmount());
                    orderProtocolRule.setActionFinished(orderProtocolRule.getDownPaid());
                }
            }
            orderProtocolRuleMapper.insertSelective(orderProtocolRule);
        }

        // 订单优惠，定金优惠转入订单
        if (CollectionUtils.isNotEmpty(discountAmountRespDtos)) {
            // Discount rows are saved against the inserted order, then plusOneSaleCount is called
            // with the chosen discounts.
            orderDiscountService.addBatch(order, discountAmountRespDtos);
            discountService.plusOneSaleCount(corpId, reqDto.getDiscountDtos());
            for (DiscountDto discountDto : reqDto.getDiscountDtos()) {
                // A discount bought through a separate discount order (id above 0) is carried into
                // this order. Finance gets a refund report for that discount order and a payment
                // report on the new order for its real paid amount. Ids that no longer load are
                // skipped.
                if (Objects.nonNull(discountDto.getOrderForDiscountId()) && discountDto.getOrderForDiscountId() > 0) {
                    OrderForDiscount orderForDiscount = orderForDiscountMapper.selectByPrimaryKey(discountDto.getOrderForDiscountId());
                    if (Objects.nonNull(orderForDiscount)) {
                        financeService.handleDiscountRefundReportByAddOrder(orderForDiscount, userId, order.getOrderNo());
                        financeService.handleOrderPayReportByAddOrder(order, orderCourse, orderForDiscount.getRealPayAmount(), null);
                    }
                }
            }
        }
        // 上笔订单结转金额
        if (order.getCarriedAmount() > 0) {
            // Money carried from an earlier order is reported as a payment on this order, apart
            // from any discount-order payment reported above.
            financeService.handleOrderPayReportByAddOrder(order, orderCourse, order.getCarriedAmount(), null);
        }

        // The paid push runs when anything was received or the order already counts as PAID. With
        // a due of 0 or less, an order with nothing received is PAID and is pushed too. No
        // PayRecord is passed here, unlike handlePaySucceed.
        if (PayStatusEnum.PAID.getValue() == order.getPayStatus() || paidAmount > 0) {
            try {
                tradeSyncService.paidSyncToCrm(corpId, order.getId(), null);
            } catch (Exception e) {
                log.error("同步[订单支付]到crm异常,orderNo:{}", order.getOrderNo(), e);
            }
        }
        // 转课生成的订单由退款审批后同步到客户中心
        if (StringUtils.isBlank(order.getOriginOrderNo())) {
            // Orders with an origin order number skip this push. Any failure, including the
            // BusinessException thrown for an untranslatable status, is only logged.
            try {
                syncOrderToCustomerCenter(order, course);
            } catch (Exception e) {
                log.error("同步[订单]到客户中心异常,orderNo:{}", order.getOrderNo(), e);
            }
        }
        return order.getOrderNo();
    }

    /**
     * 成单分校、报名分校、业绩分校
     */
    private void fillNodes(Order order, CurrentUserInfo userInfo) {
        // The sales node is resolved first because both fallbacks below copy it; with no org found
        // it is 0 with an empty name.
        OrgRespDto salesOrg = scrmUserService.getBelongSchoolOrHeadOffice(order.getSalesId());
        order.setSalesNodeId(Objects.nonNull(salesOrg) ? salesOrg.getId() : NumberUtils.LONG_ZERO);
        order.setSalesNodeName(Objects.nonNull(salesOrg) ? salesOrg.getName() : "");
        // An entry node set by the request is kept and only a missing one takes the sales node;
        // its name is looked up either way, and a null name is stored as empty.
        if (Objects.isNull(order.getEntryNodeId())) {
            order.setEntryNodeId(order.getSalesNodeId());
        }
        String entryNodeName = nodeService.getOrgNameById(userInfo.getBizId(), order.getEntryNodeId());
        order.setEntryNodeName(Optional.ofNullable(entryNodeName).orElse(""));
        // A given performance node gets its name looked up; otherwise it copies both the sales
        // node id and the sales node name already resolved above.
        if (Objects.nonNull(order.getPerformanceNodeId())) {
            String performanceNodeName = nodeService.getOrgNameById(userInfo.getBizId(), order.getPerformanceNodeId());
            order.setPerformanceNodeName(Optional.ofNullable(performanceNodeName).orElse(""));
        } else {
            order.setPerformanceNodeId(order.getSalesNodeId());
            order.setPerformanceNodeName(order.getSalesNodeName());
        }
    }

    /**
     * 应收 = 学费合计 + 住宿费 - 优惠金额
     */
    private int calcPayStatus(Order order) {
        // All four amounts are unboxed, so none may be null. With total 300000, stay fee 20000 and
        // discount 50000, the due is 270000: paid 270000 or more gives PAID, 100000 gives
        // PART_PAID and 0 gives UN_PAY. Overpayment still counts as PAID, and a due of 0 or below
        // makes even an unpaid order PAID.
        long dueAmount = order.getTotalAmount() + order.getStayFee() - order.getDiscountAmount();
        if (order.getPaidAmount() >= dueAmount) {
            return PayStatusEnum.PAID.getValue();
        }
        return order.getPaidAmount() > 0 ? PayStatusEnum.PART_PAID.getValue() : PayStatusEnum.UN_PAY.getValue();
    }

    /**
     * Pushes one saved order to the customer center in a single addOrder call; add calls it for
     * orders without an origin order number. The course must be non-null, since its code, name and
     * cover URL are read directly.
     */
    @Override
    public void syncOrderToCustomerCenter(Order supplyOrder, Course course) {
        // 将订单同步到客户中心
        OrderReq orderReq = new OrderReq();
        orderReq.setBizId(supplyOrder.getBizId());
        orderReq.setProductLineId("");
        orderReq.setSource(permissionPrefix);
        orderReq.setOrderNo(supplyOrder.getOrderNo());
        orderReq.setSkuNo(course.getCourseCode());
        orderReq.setSkuName(course.getCourseName());
        orderReq.setSkuImgUrl(course.getCoverUrl());
        // The customer number comes from the corp's student with the order's mobile; with no match
        // the field is left unset rather than failing.
        Student student =
                studentMapper.selectByCorpIdAndMobile(supplyOrder.getCorpId(), supplyOrder.getMobile());
        if (student != null) {
            orderReq.setCustomerNum(student.getCustomerNum());
        }
        // The amount sent is the tuition total alone, without the stay fee that the list and
        // detail views add to their totals.
        orderReq.setOrderAmount(supplyOrder.getTotalAmount());
        orderReq.setPaidAmount(supplyOrder.getPaidAmount());
        // An untranslatable pay status becomes a BusinessException with a generic message; add
        // catches it and only logs it.
        try {
            cn.mirevo.customer.center.enums.PayStatusEnum payStatusEnum = PayStatus2CustomerUtil.trans2Customer(supplyOrder.getPayStatus());
            orderReq.setPayStatus(payStatusEnum.getValue());
        } catch (Exception e) {
            log.error("商品中心PayStatusEnum转换成客户中心PayStatusEnum异常", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "系统开小差了，请稍后重试");
        }

        // The push carries an empty refund number and a refund amount of 0, while the refund
        // status itself is still translated from the order.
        orderReq.setRefundNo("");
        orderReq.setRefundAmount(0L);
        try {
            cn.mirevo.customer.center.enums.RefundStatusEnum refundStatusEnum = RefundStatus2CustomerUtil.trans2Customer(supplyOrder.getRefundStatus());
            orderReq.setRefundStatus(refundStatusEnum.getValue());
        } catch (Exception e) {
            log.error("商品中心RefundStatusEnum转换成客户中心RefundStatusEnum异常", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "系统开小差了，请稍后重试");
        }
        orderReq.setCreateTime(supplyOrder.getCreateTime());
        orderReq.setUserId(supplyOrder.getSalesId());
        orderReq.setCreateBy(supplyOrder.getCreateBy());
        orderReq.setIsDeleted(0);

        ccCustomerOrderService.addOrder(orderReq);
    }

    /**
     * Lists the orders the current user may see. Permission filters are put on the query before
     * anything is fetched, and building the rows is left to buildList.
     */
    @Override
    public List<OrderListRespDto> list(OrderListReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("order list, reqDto:{}, operatorId:{}", reqDto, userInfo.getId());
        Long bizId = userInfo.getBizId();
        Long userId = userInfo.getId();
        OrderQuery query = reqDto.toQuery(userInfo.getCorpId());
        // 权限相关
        query.setUserId(userId);
        // The user's biz unit codes in this biz narrow the query.
        query.setBizUnitCodes(userBizUnitService.getBizUnitCodesByBizIdAndUserId(bizId, userId));
        // In share mode only orders shared with the user are selected; when none are shared, the
        // set holds just -1 so the id filter still gets a non-empty set. Otherwise visibility
        // comes from the users and schools the caller manages.
        if (query.isQueryShareOrder()) {
            List<Long> shareOrderIds = orderShareMapper.queryOrderIdsByShareUserId(bizId, userId);
            query.setShareIds(CollectionUtils.isEmpty(shareOrderIds) ? Sets.newHashSet(NumberUtils.LONG_MINUS_ONE) : new HashSet<>(shareOrderIds));
        } else {
            query.setManageUserIds(userRoleCommonService.getManageUserIds());
            query.setManageSchoolIds(userRoleCommonService.getManageNodeIds());
        }
        // The caller's own school or head office id goes on the query when one is found.
        OrgRespDto orgRespDto = scrmUserService.getBelongSchoolOrHeadOffice(userId);
        if (Objects.nonNull(orgRespDto)) {
            query.setUserSchoolId(orgRespDto.getId());
        }
        // A position number that does not resolve becomes -1 rather than being ignored, so the
        // position filter stays on.
        if (StringUtils.isNotBlank(reqDto.getPositionId())) {
            Position position = positionMapper.selectByCorpIdAndNum(userInfo.getCorpId(), reqDto.getPositionId());
            query.setPositionId(Objects.nonNull(position) ? position.getId() : NumberUtils.LONG_MINUS_ONE);
        }
        // The total is counted only for paged requests, and it is written into the page DTO before
        // the page itself is fetched.
        if (reqDto.isPage()) {
            reqDto.getPageDto().setCount(orderMapper.selectCountByQuery(query));
        }
        List<OrderQueryResult> results = orderMapper.selectListByQuery(query);
        if (CollectionUtils.isEmpty(results)) {
            return Collections.emptyList();
        }
        // isFromPc counts as true unless it is explicitly FALSE, so a request that omits it gets
        // the full PC enrichment.
        return buildList(userInfo, results, reqDto.isCall(), !Boolean.FALSE.equals(reqDto.getIsFromPc()));
    }

    /**
     * Turns query rows into response DTOs with batched lookups, one query per related table rather
     * than one per row. Students are loaded in every case; the other tables only outside call
     * mode. An empty or null input returns an empty list before any query.
     */
    @Override
    public List<OrderListRespDto> buildList(CurrentUserInfo userInfo, List<OrderQueryResult> results, boolean isCall, boolean isFromPc) {
        if (CollectionUtils.isEmpty(results)) {
            return Collections.emptyList();
        }
        String corpId = userInfo.getCorpId();
        Long bizId = userInfo.getBizId();
        Set<Long> studentIds = results.stream().map(Order::getStudentId).collect(Collectors.toSet());
        // Duplicate keys keep the first entry here and in the maps below, so a repeated id in a
        // lookup result does not make toMap throw.
        Map<Long, Student> studentMap = studentMapper.selectByIds(studentIds).stream()
                .collect(Collectors.toMap(Student::getId, Function.identity(), (k1, k2) -> k1));
        boolean isNeedMaskMobile = commonService.isNeedMaskMobile(bizId);
        List<OrderListRespDto> respDtos = new ArrayList<>(results.size());
        // Call mode returns here with order number, student id, name and mobile; the mobile is not
        // masked in this mode, unlike in the full rows below.
        if (isCall) {
            // 拨打电话只需要学员名字和手机号
            for (OrderQueryResult o : results) {
                OrderListRespDto respDto = new OrderListRespDto();
                respDtos.add(respDto);
                respDto.setOrderNo(o.getOrderNo());
                respDto.setStudentId(o.getStudentId());
                Optional.ofNullable(studentMap.get(o.getStudentId())).ifPresent(s -> {
                    respDto.setStudentName(s.getStudentName());
                    respDto.setMobile(s.getMobile());
                });
            }
            return respDtos;
        }

        // Ids are gathered in sets, so each related table is queried once however often an id
        // repeats across rows.
        Set<Long> orderIds = new HashSet<>();
        Set<String> orderNos = new HashSet<>();
        Set<Long> courseIds = new HashSet<>();
        Set<Long> productIds = new HashSet<>();
        Set<Long> userIds = new HashSet<>();
        Set<Long> nodeIds = new HashSet<>();
        for (OrderQueryResult o : results) {
            orderIds.add(o.getId());
            orderNos.add(o.getOrderNo());
            courseIds.add(o.getCourseId());
            productIds.add(o.getProductId());
            // Sales, creator and updater ids share one set so all user names come from a single
            // lookup; null ids are left out.
            Optional.ofNullable(o.getSalesId()).ifPresent(userIds::add);
            Optional.ofNullable(o.getCreateBy()).ifPresent(userIds::add);
            Optional.ofNullable(o.getUpdateBy()).ifPresent(userIds::add);
            Optional.ofNullable(o.getSalesNodeId()).ifPresent(nodeIds::add);
        }
        Map<Long, Course> courseMap = courseMapper.selectByIds(corpId, courseIds).stream()
                .collect(Collectors.toMap(Course::getId, Function.identity(), (k1, k2) -> k1));
        Map<Long, String> userIdNameMap = scrmUserService.getNameByIds(userIds);
        Map<Long, OrderProtocolRule> oprMap = orderProtocolRuleMapper.selectByOrderIds(corpId, orderIds).stream()
                .collect(Collectors.toMap(OrderProtocolRule::getOrderId, Function.identity(), (k1, k2) -> k1));
        Map<Long, OrderExtension> extensionMap = orderExtensionMapper.queryListByOrderIds(orderIds).stream()
                .collect(Collectors.toMap(OrderExtension::getOrderId, Function.identity(), (k1, k2) -> k1));

        Map<Long, Product> productMap = Maps.newHashMap();
        List<Long> payingOrderIds = Lists.newArrayList();
        Map<Long, String> nodeMap = Maps.newHashMap();
        Map<String, OrderContract> orderNo2ContractMap = Maps.newHashMap();
        Map<String, String> bizUnitCode2NameMap = Maps.newHashMap();
        Map<String, String> productTypeCode2NameMap = Maps.newHashMap();
        Map<String, String> protocolCode2NameMap = Maps.newHashMap();
        Map<String, String> examTypeCode2NameMap = Maps.newHashMap();
        // Products, paying status, node names, contracts and code-to-name maps load only for PC.
        // Otherwise the maps stay empty, no order is shown as PAYING, and the matching response
        // fields stay null.
        if (isFromPc) {
            List<Product> products = productMapper.selectByIds(corpId, productIds);
            productMap = products.stream().collect(Collectors.toMap(Product::getId, Function.identity(), (k1, k2) -> k1));
            payingOrderIds = payRecordMapper.selectPayingBizIdsByIds(corpId, orderIds, PayRecordBusinessTypeEnum.ORDER.getValue());
            nodeMap = nodeService.getNameByIds(bizId, nodeIds);
            List<OrderContract> contracts = orderContractMapper.selectByBizIdAndOrderNos(bizId, orderNos, ContractUsedTypeEnum.ORDER.getValue());
            // A contract marked current is kept once seen; until then each later contract
            // overwrites the earlier one, so without a current contract the last one returned for
            // that order number wins.
            for (OrderContract contract : contracts) {
                // 当前合同优先，其次取最新的
                OrderContract exist = orderNo2ContractMap.get(contract.getOrderNo());
                if (exist == null || !NumberUtils.INTEGER_ONE.equals(exist.getIsCurrent())) {
                    orderNo2ContractMap.put(contract.getOrderNo(), contract);
                }
            }
            bizUnitCode2NameMap = bizUnitMapper.queryCodeAndNameByCorpId(corpId);
            productTypeCode2NameMap = productTypeMapper.queryCodeAndNameByCorpId(corpId);
            protocolCode2NameMap = corpProtocolMapper.selectCodeAndNameByCorpId(corpId);
            Set<String> examTypeCodes = products.stream().map(Product::getExamTypeCode).collect(Collectors.toSet());
            // Exam type names are fetched only when at least one product was loaded.
            if (CollectionUtils.isNotEmpty(examTypeCodes)) {
                examTypeCode2NameMap = examTypeMapper.queryCodeAndName(corpId, examTypeCodes);
            }
        }

        for (OrderQueryResult o : results) {
            // An order with a payment in flight shows as PAYING. The row is changed before copying
            // so the response carries it, and such an order then fails the UN_PAY or PART_PAID
            // test for canPayRequest below.
            if (payingOrderIds.contains(o.getId())) {
                o.setPayStatus(PayStatusEnum.PAYING.getValue());
            }
            OrderListRespDto respDto = new OrderListRespDto();
            // Copying fills the matching fields from the row first; later setters override some of
            // them, including totalAmount at the end.
            BeanUtils.copyProperties(o, respDto);
            respDtos.add(respDto);
            Student student = studentMap.get(o.getStudentId());
            if (Objects.nonNull(student)) {
                respDto.setStudentName(student.getStudentName());
                // The mobile is masked when the biz requires it; an unknown verify status code
                // leaves its description null.
                respDto.setMobile(isNeedMaskMobile ? BaseUtils.maskMobile(student.getMobile()) : student.getMobile());
                respDto.setCustomerNum(student.getCustomerNum());
                respDto.setVerifyStatus(student.getVerifyStatus());
                if (Objects.nonNull(student.getVerifyStatus()) && Objects.nonNull(VerifyStatusEnum.get(student.getVerifyStatus()))) {
                    respDto.setVerifyStatusDesc(VerifyStatusEnum.get(student.getVerifyStatus()).getDesc());
                }
            }
            Course course = courseMap.get(o.getCourseId());
            if (Objects.nonNull(course)) {
                respDto.setCourseName(course.getCourseName());
                respDto.setStartDate(course.getStartDate());
                respDto.setEndDate(course.getEndDate());
            }
            Product product = productMap.get(o.getProductId());
            if (Objects.nonNull(product)) {
                respDto.setClassHour(product.getClassHour());
                respDto.setDays(product.getDays());
                respDto.setBizUnitName(bizUnitCode2NameMap.get(product.getBizUnitCode()));
                respDto.setProductTypeName(productTypeCode2NameMap.get(product.getProductTypeCode()));
                respDto.setExamTypeName(examTypeCode2NameMap.get(product.getExamTypeCode()));
            }
            // Protocol names stay null outside PC, because the map is empty there.
            respDto.setProtocolName(protocolCode2NameMap.get(o.getProtocolCode()));
            respDto.setPayStatusDesc(PayStatusEnum.get(o.getPayStatus()).getDesc());
            respDto.setRefundStatusDesc(RefundStatusEnum.get(o.getRefundStatus()).getDesc());
            if (Objects.nonNull(o.getOrderType()) && Objects.nonNull(OrderTypeEnum.get(o.getOrderType()))) {
                respDto.setOrderTypeDesc(OrderTypeEnum.get(o.getOrderType()).getDesc());
            }
            // 学员剩余应付：总金额+住宿费-整单优惠-已支付
            respDto.setRemainAmount(o.getTotalAmount() + o.getStayFee() - o.getDiscountAmount() - o.getPaidAmount());
            // 300000 total + 20000 stay − 50000 discount − 100000 paid gives 170000 above. A PAID
            // order, or one with any refund status, shows 0 instead, which also hides the negative
            // remainder of an overpayment.
            if (PayStatusEnum.PAID.getValue() == o.getPayStatus() || RefundStatusEnum.NONE.getValue() != o.getRefundStatus()) {
                respDto.setRemainAmount(NumberUtils.LONG_ZERO);
            }
            // Names come from the single user lookup above; an id with no user gives a null name.
            respDto.setSalesName(userIdNameMap.get(o.getSalesId()));
            respDto.setCreatorName(userIdNameMap.get(o.getCreateBy()));
            respDto.setUpdaterName(userIdNameMap.get(o.getUpdateBy()));
            Optional.ofNullable(nodeMap.get(o.getSalesNodeId())).ifPresent(respDto::setSalesNodeName);

            // 是否可发起收款（同学员端）
            respDto.setCanPayRequest(RefundStatusEnum.NONE.getValue() == o.getRefundStatus()
                    && (PayStatusEnum.UN_PAY.getValue() == o.getPayStatus() || PayStatusEnum.PART_PAID.getValue() == o.getPayStatus()));
            // Once the down payment of a down-payment protocol is met, collection stays open only
            // while the current action is payment or paymentRemain and not finished. Before that,
            // or on other protocols, the basic status check alone decides.
            OrderProtocolRule opr = oprMap.get(o.getId());
            if (Objects.nonNull(opr)) {
                respDto.setDownPaidStatus(opr.getDownPaid());
                if (respDto.getCanPayRequest() && Boolean.TRUE.equals(opr.getDownPayProtocol()) && Boolean.TRUE.equals(opr.getDownPaid())) {
                    respDto.setCanPayRequest((ActionEnum.payment.name().equals(opr.getAction())
                            || ActionEnum.paymentRemain.name().equals(opr.getAction())) && !Boolean.TRUE.equals(opr.getActionFinished()));
                }
            }
            // Sign and approval data come from the contract chosen above; unknown codes leave
            // their descriptions null.
            OrderContract contract = orderNo2ContractMap.get(o.getOrderNo());
            if (Objects.nonNull(contract)) {
                respDto.setSignStatus(contract.getStatus());
                if (Objects.nonNull(contract.getStatus()) && Objects.nonNull(ContractSignStatusEnum.get(contract.getStatus()))) {
                    respDto.setSignStatusDesc(ContractSignStatusEnum.get(contract.getStatus()).getDesc());
                }
                respDto.setApproveNo(contract.getApproveNo());
                respDto.setApproveStatus(contract.getApproveStatus());
                if (Objects.nonNull(contract.getApproveStatus()) && Objects.nonNull(ApproveStatusEnum.get(contract.getApproveStatus()))) {
                    respDto.setApproveStatusDesc(ApproveStatusEnum.get(contract.getApproveStatus()).getDesc());
                }
            }
            // Invoice status and the old-student flag come from the extension row, when there is
            // one.
            OrderExtension extension = extensionMap.get(o.getId());
            if (Objects.nonNull(extension)) {
                respDto.setInvoiceStatus(extension.getInvoiceStatus());
                if (Objects.nonNull(extension.getInvoiceStatus()) && Objects.nonNull(InvoiceStatusEnum.get(extension.getInvoiceStatus()))) {
                    respDto.setInvoiceStatusDesc(InvoiceStatusEnum.get(extension.getInvoiceStatus()).getDesc());
                }
                respDto.setIsOldStudent(extension.getIsOldStudent());
            }
            // 订单金额含住宿费
            respDto.setTotalAmount(o.getTotalAmount() + o.getStayFee());
        }
        return respDtos;
    }

    /**
     * Builds the full order view for a logged-in user or, with no login, by order number alone.
     * The login decides both how the order is found and how much course data is returned.
     */
    @Override
    public OrderDetailRespDto detail(String orderNo) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("order detail, orderNo:{}, operatorId:{}", orderNo, Objects.nonNull(userInfo) ? userInfo.getId() : null);
        Order order;
        if (Objects.nonNull(userInfo)) {
            // Logged-in lookups are scoped to the user's corp; every later query takes its corp
            // from the order itself.
            order = orderMapper.selectByCode(userInfo.getCorpId(), orderNo);
        } else {
            // 学员端支付等无登录场景，按订单号查询
            Order probe = new Order();
            // With no user, the order is matched on its number only, so the number alone picks the
            // order across corps.
            probe.setOrderNo(orderNo);
            order = orderMapper.selectOne(probe);
        }
        Assert.notNull(order, "订单不存在");
        String corpId = order.getCorpId();
        OrderCourse orderCourse = orderCourseMapper.selectByOrderId(corpId, order.getId());
        Assert.notNull(orderCourse, "订单课程不存在");

        // A payment in flight turns the status into PAYING before getOrderDto runs, which leaves
        // canPayRequest false in this view.
        List<Long> payingOrderIds = payRecordMapper.selectPayingBizIdsByIds(corpId, Sets.newHashSet(order.getId()), PayRecordBusinessTypeEnum.ORDER.getValue());
        if (payingOrderIds.contains(order.getId())) {
            order.setPayStatus(PayStatusEnum.PAYING.getValue());
        }

        OrderDetailRespDto respDto = new OrderDetailRespDto();
        OrderDto orderDto = getOrderDto(order, orderCourse);
        OrderExtension orderExtension = orderExtensionMapper.queryByOrderId(order.getId());
        if (Objects.nonNull(orderExtension)) {
            orderDto.setStudyPhaseSubject(orderExtension.getStudyPhaseSubject());
            orderDto.setInvoiceStatus(orderExtension.getInvoiceStatus());
            orderDto.setConfineValue(orderExtension.getConfineValue());
            if (Objects.nonNull(orderExtension.getInvoiceStatus()) && Objects.nonNull(InvoiceStatusEnum.get(orderExtension.getInvoiceStatus()))) {
                orderDto.setInvoiceStatusDesc(InvoiceStatusEnum.get(orderExtension.getInvoiceStatus()).getDesc());
            }
            // The remind count is set only when an extension row exists, with null read as 0.
            respDto.setOpenCourseRemindCount(Optional.ofNullable(orderExtension.getOpenCourseRemindCount()).orElse(0));
        }
        // The transfer order number is that of the order naming this one as its origin, if there
        // is one.
        Optional.ofNullable(orderMapper.selectByOriginOrderNo(corpId, order.getOrderNo()))
                .ifPresent(transferOrder -> orderDto.setTransferOrderNo(transferOrder.getOrderNo()));
        if (Objects.nonNull(order.getSignNodeId())) {
            orderDto.setSignNodeName(nodeService.getOrgNameById(order.getBizId(), order.getSignNodeId()));
        }
        respDto.setOrderDto(orderDto);
        // Student data comes through studentService, not through the student mapper that the list
        // uses.
        respDto.setStudentDto(studentService.getStudentInfo(order.getStudentId()));

        OrderQualifier orderQualifier = orderQualifierMapper.selectByOrderId(corpId, order.getId());
        if (Objects.nonNull(orderQualifier)) {
            QualifierDto qualifierDto = new QualifierDto();
            BeanUtils.copyProperties(orderQualifier, qualifierDto);
            respDto.setQualifierDto(qualifierDto);
        }
        // Payment records are read with the order id and the ORDER business type.
        respDto.setPaymentDtos(payService.getPayRecordDtos(corpId, order.getId(), PayRecordBusinessTypeEnum.ORDER.getValue()));

        // 课程、产品、职位
        if (Objects.nonNull(userInfo)) {
            // Logged-in callers get full course info and, for position ids above 0, position info.
            // The anonymous path gets only course code and name from a direct query, and no
            // position.
            respDto.setCourseListRespDto(courseService.getCourseInfo(orderCourse.getCourseId()));
            if (Objects.nonNull(orderCourse.getPositionId()) && orderCourse.getPositionId() > 0) {
                respDto.setPositionListRespDto(positionService.getPositionInfo(orderCourse.getPositionId()));
            }
        } else {
            CourseQueryResult course = courseMapper.selectById(corpId, orderCourse.getCourseId());
            if (Objects.nonNull(course)) {
                CourseListRespDto courseListRespDto = new CourseListRespDto();
                courseListRespDto.setCourseCode(course.getCourseCode());
                courseListRespDto.setCourseName(course.getCourseName());
                respDto.setCourseListRespDto(courseListRespDto);
            }
        }
        Product product = productMapper.selectById(corpId, orderCourse.getProductId());
        if (Objects.nonNull(product)) {
            // The product goes through the same builder as product lists, and only its first row
            // is used.
            List<ProductListRespDto> productListRespDtos = productService.buildList(corpId, Lists.newArrayList(product));
            if (CollectionUtils.isNotEmpty(productListRespDtos)) {
                respDto.setProductListRespDto(productListRespDtos.get(0));
            }
        }
        // Discount info is read by order id through the discount service.
        respDto.setDiscountListRespDtos(orderDiscountService.getDiscountInfoByOrderId(order.getId()));

        // 合同
        List<OrderContract> orderContracts = orderContractMapper.selectByBizIdAndOrderNo(order.getBizId(), order.getOrderNo(), ContractUsedTypeEnum.ORDER.getValue());
        List<OrderContractRespDto> orderContractRespDtos = Lists.newArrayList();
        // Every contract is listed; one with isCurrent 1 is also set as the current contract, and
        // if several are marked the last one wins.
        for (OrderContract orderContract : orderContracts) {
            OrderContractRespDto orderContractRespDto = buildContract(orderContract);
            orderContractRespDtos.add(orderContractRespDto);
            if (NumberUtils.INTEGER_ONE.equals(orderContract.getIsCurrent())) {
                respDto.setOrderContractRespDto(orderContractRespDto);
            }
        }
        respDto.setOrderContractRespDtos(orderContractRespDtos);
        // The reminder count is the number of SMS records for this order number.
        respDto.setSmsRemindCount(orderContractSmsMapper.selectListByBizIdAndOrderNo(order.getBizId(), order.getOrderNo()).size());
        return respDto;
    }

    /**
     * Copies a contract and adds labels: archived when isArchived is 1 and annulled when
     * contractType is 2, otherwise the other label, including for null. Unknown sign or approve
     * codes leave their descriptions null.
     */
    private OrderContractRespDto buildContract(OrderContract orderContract) {
        OrderContractRespDto orderContractRespDto = new OrderContractRespDto();
        BeanUtils.copyProperties(orderContract, orderContractRespDto);
        orderContractRespDto.setIsArchivedDsc(NumberUtils.INTEGER_ONE.equals(orderContract.getIsArchived()) ? "已归档" : "未归档");
        orderContractRespDto.setContractTypeDesc(NumberUtils.INTEGER_TWO.equals(orderContract.getContractType()) ? "废除合同" : "正常合同");
        orderContractRespDto.setSignStatus(orderContract.getStatus());
        if (Objects.nonNull(orderContract.getStatus()) && Objects.nonNull(ContractSignStatusEnum.get(orderContract.getStatus()))) {
            orderContractRespDto.setSignStatusDesc(ContractSignStatusEnum.get(orderContract.getStatus()).getDesc());
        }
        if (Objects.nonNull(orderContract.getApproveStatus()) && Objects.nonNull(ApproveStatusEnum.get(orderContract.getApproveStatus()))) {
            orderContractRespDto.setApproveStatusDesc(ApproveStatusEnum.get(orderContract.getApproveStatus()).getDesc());
        }
        return orderContractRespDto;
    }

    /**
     * 订单信息（B 端详情与学员端详情共用）
     */
    @Override
    public OrderDto getOrderDto(Order order, OrderCourse orderCourse) {
        // The order's payStatus is read as given, so a caller that already set PAYING gets
        // canPayRequest false.
        OrderDto orderDto = new OrderDto();
        BeanUtils.copyProperties(order, orderDto);
        // The DTO total now includes the stay fee, so the amounts below are computed from the
        // order, not from the DTO.
        orderDto.setTotalAmount(orderDto.getTotalAmount() + orderDto.getStayFee());
        orderDto.setRefundStatusDesc(RefundStatusEnum.get(order.getRefundStatus()).getDesc());
        orderDto.setOrderTypeDesc(OrderTypeEnum.get(order.getOrderType()).getDesc());
        // For example, 300000 + 20000 stay − 50000 discount − 100000 paid gives 170000.
        orderDto.setShouldPayAmount(order.getTotalAmount() + order.getStayFee() - order.getDiscountAmount() - order.getPaidAmount());
        orderDto.setPayStatusDesc(PayStatusEnum.get(order.getPayStatus()).getDesc());
        orderDto.setCanPayRequest(RefundStatusEnum.NONE.getValue() == order.getRefundStatus() && (PayStatusEnum.UN_PAY.getValue() == order.getPayStatus() || PayStatusEnum.PART_PAID.getValue() == order.getPayStatus()));
        // This toMap has no merge function, so two rule rows for this order would throw
        // IllegalStateException.
        Map<Long, OrderProtocolRule> oprMap = new HashMap<>();
        List<OrderProtocolRule> orderProtocolRules = orderProtocolRuleMapper.selectByOrderIds(order.getCorpId(), Sets.newHashSet(order.getId()));
        if (CollectionUtils.isNotEmpty(orderProtocolRules)) {
            oprMap = orderProtocolRules.stream().collect(Collectors.toMap(OrderProtocolRule::getOrderId, Function.identity()));
        }

        // A down-payment order stays collectable until its down payment is met; after that, only
        // an unfinished payment or paymentRemain action keeps collection open. Other protocols
        // keep the basic result.
        if (orderDto.getCanPayRequest()) {
            Optional.ofNullable(oprMap.get(order.getId())).ifPresent(opr -> {
                if (opr.getDownPayProtocol()) {
                    if (!opr.getDownPaid()) {
                        orderDto.setCanPayRequest(true);
                    } else {
                        boolean isCanPayRequest = (ActionEnum.payment.name().equals(opr.getAction())
                                ||
                                ActionEnum.paymentRemain.name().equals(opr.getAction())) &&
                                !opr.getActionFinished() ? true : false;
                        orderDto.setCanPayRequest(isCanPayRequest);
                    }
                }
            });
        }
        // A paid order, or one with any refund status, shows nothing left to pay, and
        // waitPayAmount starts from that figure before any rule adjustment.
        if (order.getPayStatus() == PayStatusEnum.PAID.getValue()) {
            orderDto.setShouldPayAmount(NumberUtils.LONG_ZERO);
        }
        if (RefundStatusEnum.NONE.getValue() != order.getRefundStatus()) {
            orderDto.setShouldPayAmount(NumberUtils.LONG_ZERO);
        }
        orderDto.setWaitPayAmount(orderDto.getShouldPayAmount());

        //找出对应的产品
        Product product = productMapper.selectById(order.getCorpId(), orderCourse.getProductId());

        //找到对应的阶段
        OrderProtocolRule orderProtocolRule = orderProtocolRuleMapper.selectByOrderId(order.getCorpId(), order.getId());

        // On a payment action the amount to wait for follows the current rule, whose amount is
        // replaced by a completed price spread's stored value when one exists. A downPay judge
        // waits for rule amount − paid + stay fee, e.g. 100000 − 30000 + 5000 = 75000; any other
        // judge waits for rule amount + stay fee, 105000. The product loaded above must exist on
        // this branch, and the amount assertion checks the product rule before any override.
        if (Objects.nonNull(orderProtocolRule) && ActionEnum.payment.name().equals(orderProtocolRule.getAction())) {
            ProductProtocolRuleRespDto ruleDetail = productProtocolRuleService.detailOnlyAmount(order.getCorpId(), product.getId(), product.getProtocolCode(), orderProtocolRule.getCurrentRuleId());
            Assert.notNull(ruleDetail.getAmount(), "协议配置错误");
            Long priceSpreadId = priceSpreadMapper.latelyCompletedRecordId(order.getBizId(), order.getOrderNo());
            if (priceSpreadId != null) {
                OrderProductProtocolRule orderProductProtocolRule = orderProductProtocolRuleMapper.selectByPriceSpreadIdAndProtocolRuleId(priceSpreadId, ruleDetail.getId());
                if (orderProductProtocolRule != null) {
                    // The stored value must be a whole-number string, or parseLong throws
                    // NumberFormatException.
                    ruleDetail.setAmount(Long.parseLong(orderProductProtocolRule.getDataValue()));
                }
            }
            Long shouldPayAmount = order.getTotalAmount() + order.getStayFee() - order.getDiscountAmount() - order.getPaidAmount();
            Long waitPayAmount = shouldPayAmount;
            //最小支付价格
            Long minWaitPayAmount = 100L;

            //如果订单的支付金额未到达最小支付金额，从最小支付金额起
            if (order.getPaidAmount() < product.getFrontMoney()) {
                minWaitPayAmount = product.getFrontMoney() - order.getPaidAmount();
            }

            if (JudgeFunctionEnum.downPay.name().equals(ruleDetail.getJudgeFunction())) {
                // 如果是阶段支付 为 规则金额-已支付+滞纳金费用
                waitPayAmount = ruleDetail.getAmount() - order.getPaidAmount() + order.getStayFee();
            } else {
                waitPayAmount = ruleDetail.getAmount() + order.getStayFee();
                minWaitPayAmount = waitPayAmount;
            }

            orderDto.setWaitPayAmount(waitPayAmount);
        }

        // 负责人、创建人
        Map<Long, String> userIdNameMap = scrmUserService.getNameByIds(Lists.newArrayList(order.getSalesId(), order.getCreateBy()));
        // Sales and creator names come from one lookup; a missing user leaves the name null.
        orderDto.setSalesName(userIdNameMap.get(order.getSalesId()));
        orderDto.setCreatorName(userIdNameMap.get(order.getCreateBy()));

        // 销售节点
        Map<Long, String> nodeMap = nodeService.getNameByIds(order.getBizId(), Collections.singleton(order.getSalesNodeId()));
        // The sales node name is set only when the lookup returns one.
        Optional.ofNullable(nodeMap.get(order.getSalesNodeId())).ifPresent(orderDto::setSalesNodeName);
        return orderDto;
    }

    /**
     * Applies one paid record to its order. It marks the record paid, adds its amount, recomputes
     * the pay status and advances the protocol stage, then reports to finance and pushes to CRM,
     * class placement and the customer center. Each call adds the record amount again, so a record
     * must reach it only once. An unknown order is logged and ignored.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void handlePaySucceed(PayRecord payRecord) {
        log.info("handlePaySucceed, payRecord:{}", payRecord);
        // The record's businessDataId is taken as the order id.
        Order order = orderMapper.selectByPrimaryKey(payRecord.getBusinessDataId());
        if (Objects.isNull(order)) {
            log.warn("根据orderId:{}未查询到订单", payRecord.getBusinessDataId());
            return;
        }
        String corpId = order.getCorpId();
        // The lock key joins corp and order id, so only payments for the same order wait on each
        // other; the finally block releases it whatever happens inside.
        String key = String.format("order_pay_succeed_%s_%s", corpId, order.getId());
        distributedLock.lock(key, "", 3, 120L, 3000L);
        try {
            // 支付记录置为已支付（企微对外收款传入的仍是支付中的记录）
            if (!Objects.equals(PayStatusEnum.PAID.getValue(), payRecord.getStatus())) {
                // A record not yet PAID is updated both in storage and in memory, so the finance
                // report below sees the new status and update time.
                PayRecord paid = new PayRecord();
                paid.setId(payRecord.getId());
                paid.setStatus(PayStatusEnum.PAID.getValue());
                paid.setAmount(payRecord.getAmount());
                paid.setUpdateTime(new Date());
                payRecordMapper.updateByPrimaryKeySelective(paid);
                payRecord.setStatus(PayStatusEnum.PAID.getValue());
                payRecord.setUpdateTime(paid.getUpdateTime());
            }

            // The order is re-read after taking the lock so the amount adds onto the latest stored
            // value, e.g. 50000 already paid + a 30000 record = 80000.
            order = orderMapper.selectByPrimaryKey(order.getId());
            order.setPaidAmount(order.getPaidAmount() + payRecord.getAmount());
            order.setPayStatus(calcPayStatus(order));
            order.setUpdateTime(new Date());
            // Only paid amount, pay status and update time are written; other columns stay as
            // stored.
            Order update = new Order();
            update.setId(order.getId());
            update.setPaidAmount(order.getPaidAmount());
            update.setPayStatus(order.getPayStatus());
            update.setUpdateTime(order.getUpdateTime());
            orderMapper.updateByPrimaryKeySelective(update);

            OrderCourse orderCourse = orderCourseMapper.selectByOrderId(corpId, order.getId());
            OrderProtocolRule orderProtocolRule = orderProtocolRuleMapper.selectByOrderId(corpId, order.getId());
            // Stage handling needs both the rule row and the order course; without either it is
            // skipped.
            if (Objects.nonNull(orderProtocolRule) && Objects.nonNull(orderCourse)) {
                handleProtocolRuleByPaid(order, orderCourse, orderProtocolRule, payRecord);
            }

            // Finance is told after the order row and stage are updated, and the payment is dated
            // by the record's update time.
            financeService.handleOrderPayReportByPaySucceed(payRecord, order, payRecord.getUpdateTime());

            // CRM and customer-center failures are caught and logged and do not roll back the
            // payment. Class placement between them is not wrapped, so an exception there does
            // roll back.
            try {
                tradeSyncService.paidSyncToCrm(corpId, order.getId(), payRecord);
            } catch (Exception e) {
                log.error("同步[订单支付]到crm异常,orderNo:{}", order.getOrderNo(), e);
            }
            // Class placement runs only when an order course exists.
            if (Objects.nonNull(orderCourse)) {
                classService.autoIntoClass(order, orderCourse);
            }
            try {
                // The customer center receives the new paid amount and the translated pay status.
                SetOrderPayStatusReq req = new SetOrderPayStatusReq();
                req.setBizId(order.getBizId());
                req.setSource(permissionPrefix);
                req.setProductLineId("");
                req.setOrderNo(order.getOrderNo());
                req.setPaidAmount(order.getPaidAmount());
                req.setPayStatus(PayStatus2CustomerUtil.trans2Customer(order.getPayStatus()).getValue());
                ccCustomerOrderService.setOrderPayStatus(req);
            } catch (Exception e) {
                log.error("同步[订单状态]到客户中心异常,orderNo:{}", order.getOrderNo(), e);
            }
        } finally {
            distributedLock.unlockAfterTransaction(key);
        }
    }

    /**
     * 支付成功后的协议阶段：首付是否完成、当前支付阶段是否完成
     */
    private void handleProtocolRuleByPaid(Order order, OrderCourse orderCourse, OrderProtocolRule orderProtocolRule, PayRecord payRecord) {
        // Runs after the order's new paid amount and status are set. The down payment is checked
        // first because a payment action on a downPay rule finishes exactly when the down payment
        // is met.
        boolean changed = false;
        if (Boolean.TRUE.equals(orderProtocolRule.getDownPayProtocol()) && !Boolean.TRUE.equals(orderProtocolRule.getDownPaid())) {
            Long downPayAmount = getDownPayAmount(order, orderCourse);
            // The price spread is subtracted before comparing: 120000 paid − 20000 spread = 100000
            // meets a 100000 down payment. With no down-pay amount found the flag stays false.
            if (Objects.nonNull(downPayAmount) && order.getPaidAmount() - order.getPriceSpreadAmount() >= downPayAmount) {
                orderProtocolRule.setDownPaid(true);
                changed = true;
            }
        }
        String action = orderProtocolRule.getAction();
        boolean isPaid = PayStatusEnum.PAID.getValue() == order.getPayStatus();
        if (!Boolean.TRUE.equals(orderProtocolRule.getActionFinished())) {
            boolean finished = false;
            // A payment action on a downPay rule finishes with the down payment. On other rules it
            // finishes when the order is fully paid or this one record alone covers the rule
            // amount. A paymentRemain action finishes only when the order is PAID.
            if (ActionEnum.payment.name().equals(action)) {
                ProductProtocolRuleRespDto rule = currentRule(order, orderCourse, orderProtocolRule.getCurrentRuleId());
                if (Objects.nonNull(rule) && JudgeFunctionEnum.downPay.name().equals(rule.getJudgeFunction())) {
                    finished = Boolean.TRUE.equals(orderProtocolRule.getDownPaid());
                } else {
                    finished = isPaid || (Objects.nonNull(rule) && Objects.nonNull(rule.getAmount()) && payRecord.getAmount() >= rule.getAmount());
                }
            } else if (ActionEnum.paymentRemain.name().equals(action)) {
                finished = isPaid;
            }
            if (finished) {
                orderProtocolRule.setActionFinished(true);
                changed = true;
            }
        }
        // The rule row is written back in full, and only when a flag changed.
        if (changed) {
            orderProtocolRuleMapper.updateByPrimaryKey(orderProtocolRule);
        }
        // The remaining-amount income report runs whenever the action is paymentRemain and the
        // order is PAID, even if the action was finished on an earlier payment.
        if (ActionEnum.paymentRemain.name().equals(action) && isPaid) {
            financeService.handleIncomeReportByPaymentRemainAmount(order);
        }
    }

    /**
     * 首付金额：发生过退差价的取差价后的先交金额，否则取产品的先交规则金额
     */
    private Long getDownPayAmount(Order order, OrderCourse orderCourse) {
        // A completed price spread's pre-payment value wins when present and not blank; otherwise
        // the product's down-pay rule amount is used. Null means neither exists, which the caller
        // treats as not met.
        Long priceSpreadId = priceSpreadMapper.latelyCompletedRecordId(order.getBizId(), order.getOrderNo());
        if (Objects.nonNull(priceSpreadId)) {
            String dataValue = orderProductProtocolRuleMapper.selectPrePaymentAmountByPriceSpreadId(priceSpreadId);
            if (StringUtils.isNotBlank(dataValue)) {
                return Long.parseLong(dataValue);
            }
        }
        DownPayRuleDto downPayRule = productProtocolRuleService.getDownPayRule(order.getCorpId(), orderCourse.getProductId(), order.getProtocolCode());
        return Objects.nonNull(downPayRule) ? downPayRule.getAmount() : null;
    }

    @Override
    public ProductProtocolRuleRespDto currentRule(String orderNo, Long protocolRuleId) {
        // Requires a logged-in user and looks the order up in that corp. Returns null for
        // protocols without rules, or when no rule id is given and the order has no rule row.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Order order = orderMapper.selectByCode(userInfo.getCorpId(), orderNo);
        Assert.notNull(order, "订单不存在");
        if (!ProtocolCodeEnum.hasRule(order.getProtocolCode())) {
            return null;
        }
        // An explicit rule id wins over the stored current rule, which add leaves at 0 when no
        // down-pay rule applied.
        Long ruleId = protocolRuleId;
        if (Objects.isNull(ruleId)) {
            OrderProtocolRule orderProtocolRule = orderProtocolRuleMapper.selectByOrderId(order.getCorpId(), order.getId());
            if (Objects.isNull(orderProtocolRule)) {
                return null;
            }
            ruleId = orderProtocolRule.getCurrentRuleId();
        }
        OrderCourse orderCourse = orderCourseMapper.selectByOrderId(order.getCorpId(), order.getId());
        return currentRule(order, orderCourse, ruleId);
    }

    /**
     * 订单的协议规则，发生过退差价的用差价后的金额替换
     */
    private ProductProtocolRuleRespDto currentRule(Order order, OrderCourse orderCourse, Long ruleId) {
        // Returns null when the rule id, the order course or the product rule is missing.
        // Otherwise the rule amount is replaced by the value stored for that rule under the latest
        // completed price spread, if one exists.
        if (Objects.isNull(ruleId) || Objects.isNull(orderCourse)) {
            return null;
        }
        ProductProtocolRuleRespDto rule = productProtocolRuleService.detail(order.getCorpId(), orderCourse.getProductId(), order.getProtocolCode(), ruleId);
        if (Objects.isNull(rule)) {
            return null;
        }
        Long priceSpreadId = priceSpreadMapper.latelyCompletedRecordId(order.getBizId(), order.getOrderNo());
        if (Objects.nonNull(priceSpreadId)) {
            OrderProductProtocolRule orderProductProtocolRule = orderProductProtocolRuleMapper.selectByPriceSpreadIdAndProtocolRuleId(priceSpreadId, rule.getId());
            if (Objects.nonNull(orderProductProtocolRule)) {
                rule.setAmount(Long.parseLong(orderProductProtocolRule.getDataValue()));
            }
        }
        return rule;
    }

    @Override
    public QueryOrderAmountRespDto queryOrderAmount(String orderNo) {
        // Requires a logged-in user; an order number outside that corp gives null, which the
        // overload rejects.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        return queryOrderAmount(orderMapper.selectByCode(userInfo.getCorpId(), orderNo));
    }

    @Override
    public QueryOrderAmountRespDto queryOrderAmount(Order order) {
        // Every related row must exist, and each missing one fails with its own message.
        Assert.notNull(order, "未找到订单");
        OrderCourse orderCourse = orderCourseMapper.selectByOrderId(order.getCorpId(), order.getId());
        Assert.notNull(orderCourse, "未找到订单课程");
        Product product = productMapper.selectById(order.getCorpId(), orderCourse.getProductId());
        Assert.notNull(product, "未找到产品");
        CourseQueryResult course = courseMapper.selectById(order.getCorpId(), orderCourse.getCourseId());
        Assert.notNull(course, "未找到课程");
        Student student = studentMapper.selectByPrimaryKey(order.getStudentId());
        Assert.notNull(student, "未找到学员");
        QueryOrderAmountRespDto respDto = new QueryOrderAmountRespDto();
        // The copy brings over the raw total, which the calculations below read before it is
        // overwritten at the end with the stay fee added.
        BeanUtils.copyProperties(order, respDto);
        respDto.setStudentName(student.getStudentName());
        respDto.setCourseCode(course.getCourseCode());
        respDto.setCourseName(course.getCourseName());


        // Unlike in getOrderDto, this amount is not zeroed for paid or refunded orders.
        Long shouldPayAmount = respDto.getTotalAmount() + respDto.getStayFee() - respDto.getDiscountAmount() - respDto.getPaidAmount();
        Long waitPayAmount = shouldPayAmount;
        //最小支付价格
        Long minWaitPayAmount = 100L;

        //如果订单的支付金额未到达最小支付金额，从最小支付金额起
        if (respDto.getPaidAmount() < product.getFrontMoney()) {
            // Below the product's front money the minimum is the gap, e.g. front money 50000 with
            // 20000 paid gives 30000; otherwise the minimum stays 100.
            minWaitPayAmount = product.getFrontMoney() - respDto.getPaidAmount();
        }


        // The stored rule row decides whether a stage applies; only a payment action changes the
        // amounts below.
        OrderProtocolRule orderProtocolRule = orderProtocolRuleMapper.selectByOrderId(order.getCorpId(), order.getId());
        if (Objects.nonNull(orderProtocolRule) && ActionEnum.payment.name().equals(orderProtocolRule.getAction())) {
            // Without a stay fee, a finished payment action rejects the query; with a stay fee, it
            // goes on even after the stage is done.
            if(respDto.getStayFee() == 0){
                Assert.isTrue(!orderProtocolRule.getActionFinished(), "协议阶段支付已完成，无需收款");
            }
            ProductProtocolRuleRespDto ruleDetail = productProtocolRuleService.detailOnlyAmount(order.getCorpId(), product.getId(), product.getProtocolCode(), orderProtocolRule.getCurrentRuleId());
            // The assertion checks the product rule amount before any price-spread value replaces
            // it.
            Assert.notNull(ruleDetail.getAmount(), "协议配置错误");
            Long priceSpreadId = priceSpreadMapper.latelyCompletedRecordId(order.getBizId(), order.getOrderNo());
            if (priceSpreadId != null) {
                OrderProductProtocolRule orderProductProtocolRule = orderProductProtocolRuleMapper.selectByPriceSpreadIdAndProtocolRuleId(priceSpreadId, ruleDetail.getId());
                if (orderProductProtocolRule != null) {
                    ruleDetail.setAmount(Long.parseLong(orderProductProtocolRule.getDataValue()));
                }
            }


            // A downPay judge waits for rule amount − paid + stay fee and keeps the minimum from
            // above. Any other judge waits for rule amount + stay fee and makes that same figure
            // the minimum, so the whole stage amount must be paid at once.
            if (JudgeFunctionEnum.downPay.name().equals(ruleDetail.getJudgeFunction())) {
                // 如果是阶段支付 为 规则金额-已支付+滞纳金费用
                waitPayAmount = ruleDetail.getAmount() - respDto.getPaidAmount() + respDto.getStayFee();
            } else {
                waitPayAmount = ruleDetail.getAmount() + respDto.getStayFee();
                minWaitPayAmount = waitPayAmount;
            }
        }
        // 最低支付金额
        respDto.setShouldPayAmount(shouldPayAmount);
        respDto.setWaitPayAmount(waitPayAmount);
        respDto.setMinWaitPayAmount(minWaitPayAmount);
        respDto.setPaidAmount(order.getPaidAmount());
        // 订单金额
        respDto.setTotalAmount(order.getTotalAmount() + order.getStayFee());
        respDto.setOrderId(order.getId());
        return respDto;
    }

    @Override
    public void updateRefundStatus(Order order, Integer refundStatus, Long operatorId) {
        // The refund status is set on the passed order in memory as well as in storage, so the
        // caller's object reflects the change.
        log.info("updateRefundStatus, orderNo:{}, refundStatus:{}, operatorId:{}", order.getOrderNo(), refundStatus, operatorId);
        order.setRefundStatus(refundStatus);
        order.setUpdateBy(operatorId);
        order.setUpdateTime(new Date());
        // Only refund status, updater and update time are written.
        Order update = new Order();
        update.setId(order.getId());
        update.setRefundStatus(refundStatus);
        update.setUpdateBy(operatorId);
        update.setUpdateTime(order.getUpdateTime());
        orderMapper.updateByPrimaryKeySelective(update);

        // 已转课：退款生成的新订单随之生效
        if (RefundStatusEnum.TRANSFERRED.getValue() == refundStatus) {
            // On TRANSFERRED, the order naming this one as its origin is made effective if it is
            // still 0, and autoIntoClass runs for it when it has an order course. A missing or
            // already effective transfer order is left alone.
            Order transferOrder = orderMapper.selectByOriginOrderNo(order.getCorpId(), order.getOrderNo());
            if (Objects.nonNull(transferOrder) && NumberUtils.INTEGER_ZERO.equals(transferOrder.getIsEffective())) {
                transferOrder.setIsEffective(NumberUtils.INTEGER_ONE);
                Order effective = new Order();
                effective.setId(transferOrder.getId());
                effective.setIsEffective(NumberUtils.INTEGER_ONE);
                orderMapper.updateByPrimaryKeySelective(effective);
                OrderCourse transferOrderCourse = orderCourseMapper.selectByOrderId(transferOrder.getCorpId(), transferOrder.getId());
                if (Objects.nonNull(transferOrderCourse)) {
                    classService.autoIntoClass(transferOrder, transferOrderCourse);
                }
            }
        }
        // CRM is told only for TRANSFERRED and REFUNDED; other statuses are stored without a push,
        // and push failures are only logged.
        if (RefundStatusEnum.TRANSFERRED.getValue() == refundStatus || RefundStatusEnum.REFUNDED.getValue() == refundStatus) {
            try {
                tradeSyncService.refundedSyncToCrm(order.getCorpId(), order.getId());
            } catch (Exception e) {
                log.error("同步[订单退款]到crm异常,orderNo:{}", order.getOrderNo(), e);
            }
        }
    }
}
