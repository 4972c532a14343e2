/*
 * Manages refunds of purchased deposit discounts, from the refund request to the payout. add
 * checks that the purchase can be refunded and stores a refund row. For a positive amount it opens
 * an OA approval and saves the returned approval number on the row; a zero amount is completed at
 * once. Approval callbacks reach updateApproveStatus, which on a pass flags the purchase and calls
 * confirmPayment to send the money through RefundPaymentService. Kafka payment events then move
 * the row through its payment states in handlePayEvent. list and detail read the results back, and
 * confirmPayment, refusePayment and modAccount lock on the same key format per corp and refund
 * number.
 */
package cn.mirevo.trade.sal.refund.service.impl;

import cn.mirevo.customer.center.dto.req.order.SetOrderPayStatusReq;
import cn.mirevo.customer.center.dto.req.order.SetOrderRefundInfoReq;
import cn.mirevo.customer.center.enums.RefundStatusEnum;
import cn.mirevo.customer.center.service.CcCustomerOrderService;
import cn.mirevo.pay.business.dto.response.BaseResponse;
import cn.mirevo.pay.business.dto.vo.ApproveResult;
import cn.mirevo.pay.business.dto.vo.TransWrongAccountDto;
import cn.mirevo.pay.business.enums.PayEventType;
import cn.mirevo.pay.business.event.PayEvent;
import cn.mirevo.pay.business.service.PayInnerCertService;
import cn.mirevo.trade.common.dto.StrIdDto;
import cn.mirevo.trade.common.enums.AccountTypeEnum;
import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.DiscountWayEnum;
import cn.mirevo.trade.common.enums.FlowTemplateTypeEnum;
import cn.mirevo.trade.common.enums.PayRecordBusinessTypeEnum;
import cn.mirevo.trade.common.enums.PayStatusEnum;
import cn.mirevo.trade.common.enums.PaymentStatusEnum;
import cn.mirevo.trade.common.enums.RefundPaymentBusinessTypeEnum;
import cn.mirevo.trade.common.enums.RefundWayEnum;
import cn.mirevo.trade.common.utils.IdGen;
import cn.mirevo.trade.common.utils.RedisDistributedLock;
import cn.mirevo.trade.dal.common.entity.ExamType;
import cn.mirevo.trade.dal.common.entity.FlowTemplateDetail;
import cn.mirevo.trade.dal.common.entity.PaySetting;
import cn.mirevo.trade.dal.common.mapper.BizUnitMapper;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.common.mapper.FlowTemplateDetailMapper;
import cn.mirevo.trade.dal.common.mapper.PaySettingMapper;
import cn.mirevo.trade.dal.discount.entity.Discount;
import cn.mirevo.trade.dal.discount.mapper.DiscountMapper;
import cn.mirevo.trade.dal.order.dto.StudentQuery;
import cn.mirevo.trade.dal.order.entity.OrderForDiscount;
import cn.mirevo.trade.dal.order.entity.PayRecord;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.OrderForDiscountMapper;
import cn.mirevo.trade.dal.order.mapper.PayRecordMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.refund.dto.DiscountRefundQuery;
import cn.mirevo.trade.dal.refund.entity.OrderForDiscountRefund;
import cn.mirevo.trade.dal.refund.entity.RefundPaymentDetail;
import cn.mirevo.trade.dal.refund.entity.RefundPaymentRecord;
import cn.mirevo.trade.dal.refund.mapper.OrderForDiscountRefundMapper;
import cn.mirevo.trade.dal.refund.mapper.RefundPaymentDetailMapper;
import cn.mirevo.trade.dal.refund.mapper.RefundPaymentRecordMapper;
import cn.mirevo.trade.sal.common.service.ApproveTokenService;
import cn.mirevo.trade.sal.common.service.CommonService;
import cn.mirevo.trade.sal.common.service.UserBizUnitService;
import cn.mirevo.trade.sal.finance.service.FinanceService;
import cn.mirevo.trade.sal.order.resp.OrderDetailRespDto;
import cn.mirevo.trade.sal.order.service.OrderForDiscountService;
import cn.mirevo.trade.sal.refund.dto.RefundOrTransDto;
import cn.mirevo.trade.sal.refund.dto.req.ConfirmPaymentReqDto;
import cn.mirevo.trade.sal.refund.dto.req.DiscountRefundAddReqDto;
import cn.mirevo.trade.sal.refund.dto.req.DiscountRefundListReqDto;
import cn.mirevo.trade.sal.refund.dto.req.ModAccountReqDto;
import cn.mirevo.trade.sal.refund.dto.req.RefusePaymentReqDto;
import cn.mirevo.trade.sal.refund.dto.resp.DiscountRefundDetailRespDto;
import cn.mirevo.trade.sal.refund.dto.resp.DiscountRefundRespDto;
import cn.mirevo.trade.sal.refund.dto.resp.PaymentDetailRespDto;
import cn.mirevo.trade.sal.refund.service.DiscountRefundService;
import cn.mirevo.trade.sal.refund.service.RefundPaymentService;
import cn.mirevo.wework.sdk.api.OaApi;
import cn.mirevo.wework.sdk.api.req.ApplyData;
import cn.mirevo.wework.sdk.api.req.ApplyEventReq;
import cn.mirevo.wework.sdk.api.req.ApproveFile;
import cn.mirevo.wework.sdk.api.req.Content;
import cn.mirevo.wework.sdk.api.req.NodeApprover;
import cn.mirevo.wework.sdk.api.req.SummaryInfoReq;
import cn.mirevo.wework.sdk.api.req.SummaryReq;
import cn.mirevo.wework.sdk.entity.oa.ApplyEventResp;
import cn.mirevo.wework.sdk.entity.oa.Control;
import cn.mirevo.wework.sdk.entity.oa.TemplateDetailResp;
import cn.mirevo.wework.sdk.entity.oa.TextLang;

import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.BaseUtils;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.common.utils.JsonUtil;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.dto.UserRoleRespDto;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.ScrmRemindService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.OrgRespDto;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 定金优惠退款单 service 实现类
 */
@Service
public class DiscountRefundServiceImpl implements DiscountRefundService {

    private static final Logger log = LoggerFactory.getLogger(DiscountRefundServiceImpl.class);

    @Resource
    private OrderForDiscountMapper orderForDiscountMapper;

    @Resource
    private OrderForDiscountRefundMapper orderForDiscountRefundMapper;
    @Resource
    private PayRecordMapper payRecordMapper;

    @Resource
    private FlowTemplateDetailMapper flowTemplateDetailMapper;

    @Resource
    private StudentMapper studentMapper;

    @Resource
    private DiscountMapper discountMapper;

    @Resource
    private BizUnitMapper bizUnitMapper;

    @Resource
    private RefundPaymentRecordMapper refundPaymentRecordMapper;

    @Resource
    private PaySettingMapper paySettingMapper;

    @Resource
    private ExamTypeMapper examTypeMapper;

    /**
     * Two RedisDistributedLock fields are injected. add, modAccount and
     * handleMarkRefundSuccessEvent lock through this one, while confirmPayment and refusePayment
     * lock through redisDistributedLock. The payment-lock key format is the same in all three
     * payment methods.
     */
    @Resource
    private RedisDistributedLock distributedLock;

    @Resource
    private ApproveTokenService approveTokenService;
    @Resource
    private UserRoleCommonService userRoleCommonService;
    @Resource
    private ScrmUserService scrmUserService;

    @Resource
    private RedisDistributedLock redisDistributedLock;
    @Resource
    private RefundPaymentService refundPaymentService;
    @Resource
    private OrderForDiscountService orderForDiscountService;
    @Resource
    private CommonService commonService;
    @Resource
    private PayInnerCertService payInnerCertService;
    @Resource
    private UserBizUnitService userBizUnitService;
    @Resource
    private OaApi oaApi;
    @Resource
    private IdGen idGen;
    /**
     * Taken from the permission.prefix property and sent as the source of both customer-center
     * requests in syncToCustomerOrderStatus.
     */
    @Value("${permission.prefix}")
    private String permissionPrefix;
    @Resource
    private CcCustomerOrderService ccCustomerOrderService;
    @Resource
    private FinanceService financeService;
    @Resource
    private RefundPaymentDetailMapper refundPaymentDetailMapper;
    @Autowired
    private ScrmRemindService scrmRemindService;

    /**
     * MessageFormat template where {0} takes the refund number and {1} the failure or rejection
     * reason. Index 0 is its only entry, and both the wrong-account path and the audit-reject path
     * use it.
     */
    private final String[] REFUND_FAILED_REMIND_STR = {
            "【退优惠失败提醒】你提交的退优惠申请支付失败，请关注。 \n 申请编号：{0}  \n 失败原因：{1} \n",
    };

    /**
     * Role names compared exactly with the current role name in add. A user whose current role is
     * not one of these three cannot start a refund.
     */
    private static final Set<String> START_ROLES = Sets.newHashSet("课程顾问（分校）", "课程顾问（总部）", "营销主管");

    /**
     * Returns one page of refunds visible to the current user. Optional discount-name and student
     * filters are first turned into id sets; if either set is empty the method returns an empty
     * list without querying refunds or setting the page count. The query is always limited to
     * users the caller manages and to the caller's business units. Related pay records, discounts,
     * creator names, unit names and students are each loaded in one batch for the page, and
     * buildListResult then joins them.
     */
    @Override
    public List<DiscountRefundRespDto> list(DiscountRefundListReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long userId = userInfo.getId();
        String corpId = userInfo.getCorpId();
        log.info("list params:{}, operatorId:{}", reqDto, userId);
        reqDto.validateParams();
        DiscountRefundQuery discountRefundQuery = reqDto.convert2QueryEntity(corpId);
        if (StringUtils.isNotBlank(reqDto.getDiscountName())) {
            Set<Long> discountIds = discountMapper.selectIdsByCorpIdAndName(corpId, reqDto.getDiscountName());
            if (CollectionUtils.isEmpty(discountIds)) {
                log.info("根据corpId:{},discountName:{}未查询到优惠", corpId, reqDto.getDiscountName());
                return Collections.emptyList();
            }
            discountRefundQuery.setDiscountIds(discountIds);
        }
        try {
            // If the managed-user lookup fails, the caller gets an empty list instead of an error,
            // so a failed lookup never returns rows without the managed-user filter.
            Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
            discountRefundQuery.setManageUserIds(manageUserIds);
        } catch (Exception ex) {
            log.error("调用scrm的获取用户:{}管辖的用户接口失败:", userInfo.getId(), ex);
            return Collections.emptyList();
        }

        // The unit codes are always set on the query, whatever set the user-unit lookup returns.
        Set<String> manageBizUnitCodes = userBizUnitService.getBizUnitCodesByBizIdAndUserId(userInfo.getBizId(), userId);
        discountRefundQuery.setBizUnitCodes(manageBizUnitCodes);

        if (StringUtils.isNotBlank(reqDto.getMobile()) || StringUtils.isNotBlank(reqDto.getStudentName())) {
            StudentQuery studentQuery = new StudentQuery();
            studentQuery.setCorpId(corpId);
            studentQuery.setMobile(reqDto.getMobile());
            studentQuery.setStudentName(reqDto.getStudentName());

            Set<Long> studentIds = studentMapper.selectByQueryCondition(studentQuery);
            if (CollectionUtils.isEmpty(studentIds)) {
                log.info("根据studentQuery:{}未查询到学员",  studentQuery);
                return Collections.emptyList();
            }
            discountRefundQuery.setStudentIds(studentIds);
        }

        // selectListByQuery returns the page and getCountByQuery counts every match of the same
        // query. The total is written to the page DTO only when the page is non-empty.
        List<OrderForDiscountRefund> refunds = orderForDiscountRefundMapper.selectListByQuery(discountRefundQuery);
        if (CollectionUtils.isEmpty(refunds)) {
            log.info("根据查询条件discountRefundQuery:{}未查询到记录", discountRefundQuery);
            return Collections.emptyList();
        }

        int count = orderForDiscountRefundMapper.getCountByQuery(discountRefundQuery);
        reqDto.getPageDto().setCount(count);

        // The ids here come from the current page only, so every batch lookup below is limited to
        // the refunds being shown.
        Set<Long> orderForDiscountIds = refunds.stream().map(OrderForDiscountRefund::getOrderForDiscountId).
                collect(Collectors.toSet());

        List<PayRecord> payRecords = payRecordMapper.selectListByParams(corpId, orderForDiscountIds,
                PayRecordBusinessTypeEnum.ORDER_FOR_DISCOUNT.getValue(), true);
        // Canceled pay records are dropped so each purchase maps to its live record.
        // Collectors.toMap throws IllegalStateException if two remaining records share a
        // businessDataId.
        payRecords = payRecords.stream().filter(payRecord -> payRecord.getStatus() != PayStatusEnum.CANCELED.getValue()).
                collect(Collectors.toList());
        // Stays null when no pay record remains. buildListResult checks for an empty map before it
        // reads pay channel fields.
        Map<Long, PayRecord> orderForDiscountId2ObjMap = null;
        if (CollectionUtils.isNotEmpty(payRecords)) {
            orderForDiscountId2ObjMap = payRecords.stream().
                    collect(Collectors.toMap(PayRecord::getBusinessDataId, Functions.identity()));
        }

        // Uses the discount ids of the page's refunds, not the name-filter ids set on the query
        // earlier.
        Set<Long> pagedDiscountIds = refunds.stream().map(OrderForDiscountRefund::getDiscountId).collect(Collectors.toSet());
        List<Discount> discounts = discountMapper.selectByIds(pagedDiscountIds);
        Map<Long, Discount> discountId2ObjMap = discounts.stream().collect(Collectors.toMap(Discount::getId, Functions.identity()));

        Set<Long> userIds = refunds.stream().map(OrderForDiscountRefund::getCreateBy).collect(Collectors.toSet());
        // A failed name lookup is only logged. The map stays null and creator names are left out
        // of the rows.
        Map<Long, String> userId2NameMap  = null;
        try {
            userId2NameMap = scrmUserService.getNameByIds(userIds);
        } catch (Exception ex) {
            log.error("调用scrm系统getNameByIds接口发生异常:", ex);
        }

        Set<String> bizUnitCodes = refunds.stream().map(OrderForDiscountRefund::getBizUnitCode).
                collect(Collectors.toSet());
        Map<String, String> bizUnitCode2NameMap = bizUnitMapper.queryCodeAndName(corpId, bizUnitCodes);

        Set<Long> studentIds = refunds.stream().map(OrderForDiscountRefund::getStudentId).collect(Collectors.toSet());
        List<Student> students = studentMapper.selectByIds(studentIds);
        Map<Long, Student> studentId2ObjMap = students.stream().collect(Collectors.toMap(Student::getId, Functions.identity()));
        // Masking is decided once, from the bizId of the first loaded student, and then applied to
        // every row of the page.
        boolean isNeedMaskMobile = commonService.isNeedMaskMobile(students.get(0).getBizId());

        return buildListResult(refunds, orderForDiscountId2ObjMap, discountId2ObjMap, userId2NameMap,
                bizUnitCode2NameMap, studentId2ObjMap, isNeedMaskMobile);
    }

    /**
     * Creates a refund for one deposit-discount purchase inside a transaction. Any exception,
     * including a failed approval launch, rolls back the inserted row and the purchase flag. The
     * steps run in this order: parameters, pay setting, role check, then under a lock per corp and
     * purchase number the refundability and amount checks, the refund way, the insert, and finally
     * either the approval request or, for a zero amount, flagging the purchase as refunded.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void add(DiscountRefundAddReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long userId = userInfo.getId();
        UserRoleRespDto curRole = userInfo.getCurRole();
        log.info("add params:{}, operatorId:{}, curRole:{}", reqDto, userId, curRole);
        reqDto.validateParams();
        // Runs before the role check. A pay setting inserted here belongs to this transaction and
        // is rolled back if a later step throws.
        checkAndSaveAppId(userInfo.getCorpId(), userInfo.getBizId());
        String corpId = userInfo.getCorpId();
        String orderForDiscountNo = reqDto.getOrderForDiscountNo();
        if (!START_ROLES.contains(curRole.getRoleName())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,
                    "【课程顾问（分校）】/【课程顾问（总部）】/ 营销主管 角色的用户才能发起退款");
        }

        String key = String.format("order_for_discount_refund_%s_%s", corpId, orderForDiscountNo);
        // Makes concurrent requests for the same purchase run checkIsCanRefund and the insert one
        // at a time. The finally block releases the lock through unlockAfterTransaction, not
        // unlock.
        distributedLock.lock(key, "", 3, 120, 3000);
        try {
            // Throws a business error for any purchase that must not get another refund, so
            // nothing below runs for it.
            OrderForDiscount orderForDiscount = checkIsCanRefund(corpId, orderForDiscountNo);
            checkRefundAmount(reqDto.getRealRefundAmount(), orderForDiscount);

            Integer refundWay = reqDto.getRefundWay();
            // A refund way given in the request is used as is; otherwise getRefundWay picks one
            // from the amount and from how the purchase was paid.
            if (Objects.isNull(refundWay)) {
                refundWay = getRefundWay(corpId, orderForDiscount, reqDto.getRealRefundAmount());
            }

            // The refund row takes its business unit code from the discount, not from the
            // purchase.
            Discount discount = discountMapper.selectByPrimaryKey(orderForDiscount.getDiscountId());
            OrderForDiscountRefund orderForDiscountRefund = buildOrderForDiscountRefund(userInfo, reqDto,
                    orderForDiscount, discount.getBizUnitCode());
            orderForDiscountRefund.setRefundWay(refundWay);
            // When the creator's school or head-office name is known, it is prefixed to the
            // reason, for example "SchoolA-reason". That prefixed text is what the approval form
            // and the payout later receive.
            OrgRespDto orgRespDto = scrmUserService.getBelongSchoolOrHeadOffice(userInfo.getId());
            if(orgRespDto != null && StringUtils.isNotBlank(orgRespDto.getName())){
                orderForDiscountRefund.setRefundReason(orgRespDto.getName() + "-" + reqDto.getRefundReason());
            }
            orderForDiscountRefundMapper.insertSelective(orderForDiscountRefund);

            // A positive amount needs approval: the row was built IN_APPROVAL, and applyEvent
            // stores the returned approval number on it. A zero amount was built PASSED and
            // COMPLETED_PAYMENT, so only the purchase's refund flag is set here.
            if (reqDto.getRealRefundAmount() > 0) {
                Student student = studentMapper.selectByPrimaryKey(orderForDiscount.getStudentId());
                ExamType examType = examTypeMapper.selectByCorpIdAndCode(userInfo.getCorpId(), discount.getExamTypeCode());
                applyEvent(orderForDiscountRefund, userInfo, student, examType, discount.getName());
            } else {
                orderForDiscountMapper.updateIsRefundById(orderForDiscountRefund.getRefundNo(), orderForDiscount.getId());
            }
        } finally {
            distributedLock.unlockAfterTransaction(key);
            log.info("orderForDiscount pay unlock key:{} success", key);
        }
    }

    /**
     * Builds one refund's detail from three sources: the purchase detail from
     * OrderForDiscountService, the payment records from RefundPaymentService, and the refund row's
     * own fields. Each stored status is turned into a value and a description only when its enum
     * lookup recognizes it; otherwise both stay unset.
     */
    @Override
    public DiscountRefundDetailRespDto detail(StrIdDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("detail,params:{}, operatorId:{}", reqDto, userInfo.getId());

        String corpId = userInfo.getCorpId();
        String refundNo = reqDto.getId();
        if (StringUtils.isBlank(refundNo)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "优惠订单退款单号不能为空");
        }
        OrderForDiscountRefund orderForDiscountRefund = orderForDiscountRefundMapper.selectByCorpIdAndRefundNo(corpId, refundNo);
        if (Objects.isNull(orderForDiscountRefund)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "优惠订单退款单号不合法");
        }

        StrIdDto strIdDto = new StrIdDto();
        strIdDto.setId(orderForDiscountRefund.getOrderForDiscountNo());
        OrderDetailRespDto orderDetailRespDto = orderForDiscountService.detail(strIdDto);

        List<PaymentDetailRespDto> paymentDetailRespDtos = refundPaymentService.selectList(corpId,
                RefundPaymentBusinessTypeEnum.ORDER_FOR_DISCOUNT_REFUND.getValue(), orderForDiscountRefund.getId());
        DiscountRefundDetailRespDto discountRefundDetailRespDto = new DiscountRefundDetailRespDto();
        discountRefundDetailRespDto.setOrderDetailRespDto(orderDetailRespDto);
        discountRefundDetailRespDto.setPaymentDetails(paymentDetailRespDtos);
        discountRefundDetailRespDto.setRefundNo(orderForDiscountRefund.getRefundNo());
        discountRefundDetailRespDto.setRefundReason(orderForDiscountRefund.getRefundReason());
        RefundWayEnum refundWayEnum = RefundWayEnum.get(orderForDiscountRefund.getRefundWay());
        if (Objects.nonNull(refundWayEnum)) {
            discountRefundDetailRespDto.setRefundWay(refundWayEnum.getValue());
            discountRefundDetailRespDto.setRefundWayDesc(refundWayEnum.getDesc());
        }
        discountRefundDetailRespDto.setAccountType(orderForDiscountRefund.getAccountType());
        AccountTypeEnum accountTypeEnum = AccountTypeEnum.get(orderForDiscountRefund.getAccountType());
        if (Objects.nonNull(accountTypeEnum)) {
            discountRefundDetailRespDto.setAccountTypeDesc(accountTypeEnum.getDesc());
        }
        discountRefundDetailRespDto.setRefundAmount(orderForDiscountRefund.getRefundAmount());
        discountRefundDetailRespDto.setAccountName(orderForDiscountRefund.getAccountName());
        discountRefundDetailRespDto.setBankNo(orderForDiscountRefund.getBankNo());
        discountRefundDetailRespDto.setBankName(orderForDiscountRefund.getBankName());
        discountRefundDetailRespDto.setApproveNo(orderForDiscountRefund.getApproveNo());
        ApproveStatusEnum approveStatusEnum = ApproveStatusEnum.get(orderForDiscountRefund.getApproveStatus());
        if (Objects.nonNull(approveStatusEnum)) {
            discountRefundDetailRespDto.setApproveStatus(approveStatusEnum.getValue());
            discountRefundDetailRespDto.setApproveStatusDesc(approveStatusEnum.getDesc());
        }
        PaymentStatusEnum paymentStatusEnum = PaymentStatusEnum.get(orderForDiscountRefund.getPaymentStatus());
        if (Objects.nonNull(paymentStatusEnum)) {
            discountRefundDetailRespDto.setPaymentStatus(paymentStatusEnum.getValue());
            discountRefundDetailRespDto.setPaymentStatusDesc(paymentStatusEnum.getDesc());
        }
        discountRefundDetailRespDto.setRefuseReason(orderForDiscountRefund.getRefuseReason());
        discountRefundDetailRespDto.setRemark(orderForDiscountRefund.getRemark());

        // The creator name is optional. A missing creator leaves the map null and a failed lookup
        // leaves it empty; in both cases the name stays unset.
        Map<Long, String> userId2NameMap = null;
        try {
            Long createBy = orderForDiscountRefund.getCreateBy();
            if (createBy != null) {
                userId2NameMap = scrmUserService.getNameByIds(Lists.newArrayList(createBy));
            }
        } catch (Exception ex) {
            userId2NameMap = Maps.newHashMap();
            log.error("调用scrm getNameByIds接口异常:", ex);
        }

        discountRefundDetailRespDto.setCreateTime(orderForDiscountRefund.getCreateTime());
        if (userId2NameMap != null) {
            discountRefundDetailRespDto.setCreatorName(userId2NameMap.get(orderForDiscountRefund.getCreateBy()));
        }
        discountRefundDetailRespDto.setUpdateTime(orderForDiscountRefund.getUpdateTime());
        // A payment time is shown only for completed refunds, and it comes from the operate time
        // of the refund payment record.
        if (orderForDiscountRefund.getPaymentStatus() == PaymentStatusEnum.COMPLETED_PAYMENT.getValue()) {
            RefundPaymentRecord refundPaymentRecord = refundPaymentRecordMapper.selectByParams(corpId,
                    RefundPaymentBusinessTypeEnum.ORDER_FOR_DISCOUNT_REFUND.getValue(),  orderForDiscountRefund.getId());
            if (refundPaymentRecord != null) {
                discountRefundDetailRespDto.setPaymentTime(refundPaymentRecord.getOperateTime());
            }
        }

        return discountRefundDetailRespDto;
    }

    /**
     * Sends the money for an approved refund and moves the refund to WAIT_PAYMENT. Under the
     * payment lock it returns silently unless the stored payment status is still 0, the value
     * buildOrderForDiscountRefund gives a positive refund before payout. A repeated call after the
     * status has moved on therefore does nothing.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void confirmPayment(ConfirmPaymentReqDto reqDto) {
        log.info("confirmPayment,params:{}", reqDto);
        String corpId = reqDto.getCorpId();
        String refundNo = reqDto.getRefundNo();
        String key = String.format("order_for_discount_refund_payment_%s_%s", corpId, refundNo);
        redisDistributedLock.lock(key, "", 3, 180, 3000);
        try {
            OrderForDiscountRefund orderForDiscountRefund =
                    orderForDiscountRefundMapper.selectByCorpIdAndRefundNo(corpId, refundNo);
            if (Objects.isNull(orderForDiscountRefund)) {
                log.warn("根据corpId:{}, refundNo:{}未查询到记录", corpId, refundNo);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "退款单不存在");
            }
            // 0 is the only accepted starting status. WAIT_PAYMENT, ON_PAYMENT and any later state
            // make this a no-op instead of an error.
            if (!NumberUtils.INTEGER_ZERO.equals(orderForDiscountRefund.getPaymentStatus())) {
                log.warn("退款单refundNo:{}的打款状态为:{},已发起过打款", refundNo, orderForDiscountRefund.getPaymentStatus());
                return;
            }

            RefundOrTransDto refundOrTransDto = new RefundOrTransDto();
            refundOrTransDto.setBizId(orderForDiscountRefund.getBizId());
            refundOrTransDto.setCorpId(corpId);
            // -1 is the operator id for every update this class makes without a logged-in user,
            // here and in each updatePaymentStatus call.
            refundOrTransDto.setUserId(NumberUtils.LONG_MINUS_ONE);
            refundOrTransDto.setBusinessType(RefundPaymentBusinessTypeEnum.ORDER_FOR_DISCOUNT_REFUND.getValue());
            refundOrTransDto.setBusinessDataId(orderForDiscountRefund.getId());
            // The business refund number is the business type's mark followed by the refund
            // number. modAccount rebuilds the same string to find a transfer.
            refundOrTransDto.setBizRefundNo(RefundPaymentBusinessTypeEnum.ORDER_FOR_DISCOUNT_REFUND.getMark() +
                    orderForDiscountRefund.getRefundNo());
            refundOrTransDto.setOrderNo(orderForDiscountRefund.getOrderForDiscountNo());
            refundOrTransDto.setRefundAmount(orderForDiscountRefund.getRefundAmount());
            refundOrTransDto.setRefundReason(orderForDiscountRefund.getRefundReason());
            refundOrTransDto.setAccountType(orderForDiscountRefund.getAccountType());
            refundOrTransDto.setRecAccName(orderForDiscountRefund.getAccountName());
            refundOrTransDto.setBankName(orderForDiscountRefund.getBankName());
            refundOrTransDto.setRecAccNo(orderForDiscountRefund.getBankNo());

            RefundWayEnum refundWayEnum = RefundWayEnum.get(orderForDiscountRefund.getRefundWay());
            log.info("优惠退款单refundNo:{}退款方式为:{}", orderForDiscountRefund.getRefundNo(),
                    refundWayEnum.getDesc());
            // REFUND_THE_SAME_WAY goes through refundOrTrans; any other stored way goes through
            // trans. Both calls get the row's business unit code.
            if (RefundWayEnum.REFUND_THE_SAME_WAY.getValue() == refundWayEnum.getValue()) {
                refundPaymentService.refundOrTrans(refundOrTransDto, orderForDiscountRefund.getBizUnitCode());
            } else {
                refundPaymentService.trans(refundOrTransDto, orderForDiscountRefund.getBizUnitCode());
            }

            // Written after the payout call returns, so an exception from RefundPaymentService
            // leaves the status at 0. handleRefundAuditPassEvent later moves WAIT_PAYMENT to
            // ON_PAYMENT.
            orderForDiscountRefundMapper.updatePaymentStatus(PaymentStatusEnum.WAIT_PAYMENT.getValue(), null,
                    NumberUtils.LONG_MINUS_ONE, orderForDiscountRefund.getId());
        } finally {
            redisDistributedLock.unlock(key);
            log.info("confirmPayment unlock key:{} success", key);
        }

    }

    /**
     * Refuses a refund that is waiting for payout. It stores the reason, sets REFUSED_PAYMENT and
     * clears the purchase's refund flag. An unknown refund number is ignored, and any status other
     * than WAIT_PAYMENT throws, which also makes a reject event in handlePayEvent fail.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void refusePayment(RefusePaymentReqDto reqDto) {
        log.info("refusePayment,params:{}", reqDto);
        reqDto.validateParams();
        OrderForDiscountRefund orderForDiscountRefund =
                orderForDiscountRefundMapper.selectByRefundNo(reqDto.getRefundNo());
        if (Objects.isNull(orderForDiscountRefund)) {
            log.warn("refundNo:{}未查询到记录", reqDto.getRefundNo());
            return;
        }
        String corpId = orderForDiscountRefund.getCorpId();
        String refundNo = reqDto.getRefundNo();
        String key = String.format("order_for_discount_refund_payment_%s_%s", corpId, refundNo);
        redisDistributedLock.lock(key, "", 3, 180, 3000);
        try {
            // Only WAIT_PAYMENT can be refused. For example, a refund that is already ON_PAYMENT
            // or FAILED raises a business error and nothing is written.
            if (PaymentStatusEnum.WAIT_PAYMENT.getValue() != orderForDiscountRefund.getPaymentStatus()) {
                log.warn("退款单refundNo:{}的打款状态为:{}", refundNo, orderForDiscountRefund.getPaymentStatus());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "待打款的退款单才能拒绝打款");
            }

            orderForDiscountRefundMapper.updatePaymentStatus(PaymentStatusEnum.REFUSED_PAYMENT.getValue(),
                    reqDto.getRefuseReason(), NumberUtils.LONG_MINUS_ONE, orderForDiscountRefund.getId());
            // Clearing the flag, together with REFUSED_PAYMENT not being among the statuses
            // checkIsCanRefund looks for, means this refund no longer blocks a new one for the
            // same purchase.
            orderForDiscountMapper.clearIsRefundById(orderForDiscountRefund.getOrderForDiscountId());
        } finally {
            redisDistributedLock.unlock(key);
            log.info("refusePayment unlock key:{} success", key);
        }
    }

    /**
     * Applies an approval callback to the refund whose approval number equals spNo. An unknown
     * spNo is logged and ignored.
     */
    @Override
    public void updateApproveStatus(String corpId, String spNo, Integer spStatus) {
        log.info("updateApproveStatus,corpId:{},spNo:{},spStatus:{}", corpId, spNo, spStatus);
        OrderForDiscountRefund orderForDiscountRefund =
                orderForDiscountRefundMapper.selectByCorpIdAndSpNo(corpId, spNo);
        if (Objects.isNull(orderForDiscountRefund)) {
            log.warn("根据corpId:{}, spNo:{}未查询到优惠订单退款记录", corpId, spNo);
            return;
        }

        // Approval status only moves to a higher value. A stored value greater than or equal to
        // spStatus means a duplicate or out-of-order callback, which is skipped; for example, a
        // stored 2 with an incoming 2 changes nothing.
        if (orderForDiscountRefund.getApproveStatus() >= spStatus) {
            log.info("优惠券退款单refundNo:{}的审批状态为:{}, spStatus:{}", orderForDiscountRefund.getRefundNo(),
                    orderForDiscountRefund.getApproveStatus(), spStatus);
            return;
        }
        orderForDiscountRefundMapper.updateApproveStatus(corpId, spNo, spStatus);

        // On a pass, the purchase is flagged as refunded with this refund number, and then
        // confirmPayment on this same instance starts the payout.
        if (ApproveStatusEnum.PASSED.getValue() == spStatus) {
            orderForDiscountMapper.updateIsRefundById(orderForDiscountRefund.getRefundNo(),
                    orderForDiscountRefund.getOrderForDiscountId());

            ConfirmPaymentReqDto confirmPaymentReqDto = new ConfirmPaymentReqDto();
            confirmPaymentReqDto.setBizId(orderForDiscountRefund.getBizId());
            confirmPaymentReqDto.setCorpId(corpId);
            confirmPaymentReqDto.setRefundNo(orderForDiscountRefund.getRefundNo());
            confirmPayment(confirmPaymentReqDto);
        }
    }

    /**
     * Dispatches a payment-center event for one refund number. The default reason is the
     * description of the event type. Wrong-account events replace it with the third-party message
     * and reject events with the approval remark, when the JSON body supplies one; if the body
     * cannot be parsed, the default reason is kept. Pass events move WAIT_PAYMENT to ON_PAYMENT,
     * wrong-account events fail the payout, reject events refuse it, mark-deal events record
     * completion, and every other event type is ignored.
     */
    @Override
    public void handlePayEvent(String refundNo, ConsumerRecord consumerRecord, Acknowledgment ack, PayEvent payEvent) {
        log.info("discountRefund handlePayEvent refundNo:{}, payEvent:{}", refundNo, payEvent);
        PayEventType payEventType = PayEventType.getByType(payEvent.getEventType());
        String body = payEvent.getBody();
        String refuseReason = PayEventType.getByType(payEvent.getEventType()).getDesc();
        switch (payEventType) {
            case RefundAuditPass:
            case TransAuditPass:
                handleRefundAuditPassEvent(refundNo);
                break;
            case TransWrongAccount:
                if (StringUtils.isNotBlank(body)) {
                    try {
                        TransWrongAccountDto transWrongAccountDto = JacksonUtil.str2Obj(body, TransWrongAccountDto.class);
                        if (StringUtils.isNotBlank(transWrongAccountDto.getTransChannelResult().getThirdPartMsg())) {
                            refuseReason = transWrongAccountDto.getTransChannelResult().getThirdPartMsg();
                        }
                    } catch (Exception ex) {
                        log.error("body:{}转换成TransWrongAccountDto发生异常:", body, ex);
                    }
                }
                // 退款/转账失败
                handleRefundTransWrongAccountEvent(refundNo, refuseReason);
                break;
            case RefundAuditReject:
            case TransAuditReject:
                // Reject events look the refund up by refund number alone, and use its creator as
                // the target of the failure reminder.
                OrderForDiscountRefund orderForDiscountRefund = orderForDiscountRefundMapper.selectByRefundNo(refundNo);
                String target = scrmUserService.getWeworkUserIdByUserId(orderForDiscountRefund.getCreateBy());
                // The creator is notified only when a body is present and parses. The refusal
                // below runs in either case.
                if (StringUtils.isNotBlank(body)) {
                    try {
                        ApproveResult approveResult = JacksonUtil.str2Obj(body, ApproveResult.class);
                        if (StringUtils.isNotBlank(approveResult.getRemark())) {
                            refuseReason = approveResult.getRemark();
                        }
                        scrmRemindService.sendMsg(orderForDiscountRefund.getCorpId(),
                                target, MessageFormat.format(REFUND_FAILED_REMIND_STR[0], refundNo, refuseReason));
                    } catch (Exception ex) {
                        log.error("body:{}转换成ApproveResult发生异常:", body, ex);
                    }
                }
                RefusePaymentReqDto refusePaymentReqDto = new RefusePaymentReqDto();
                refusePaymentReqDto.setRefundNo(refundNo);
                refusePaymentReqDto.setRefuseReason(refuseReason);
                refusePayment(refusePaymentReqDto);
                break;
            // Mark-deal first runs the pass transition, which changes only a WAIT_PAYMENT row, and
            // then marks the refund completed.
            case RefundMarkDeal:
            case TransMarkDeal:
                handleRefundAuditPassEvent(refundNo);
                handleMarkRefundSuccessEvent(refundNo, payEvent);
                break;
            default:
                break;
        }
    }

    /**
     * Lets the user replace the receiving account of a failed payout and send it again. Allowed
     * only when the payment status is FAILED and isNeedModAccount is not 0, which is the state
     * handleRefundTransWrongAccountEvent leaves. The row goes back to WAIT_PAYMENT with the flag
     * and fail reason cleared, and the pending transaction in RefundPaymentService gets the new
     * account.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void modAccount(ModAccountReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("discountRefund modAccount, params:{}, operatorId:{}", reqDto, userInfo.getId());
        reqDto.validateParams();
        String corpId = userInfo.getCorpId();
        String refundNo = reqDto.getRefundNo();
        OrderForDiscountRefund discountRefund = orderForDiscountRefundMapper.selectByCorpIdAndRefundNo(corpId, refundNo);
        if (Objects.isNull(discountRefund)) {
            log.warn("根据refundNo:{}未查询到优惠券订单退款单", refundNo);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "退款单号不合法");
        }

        String key = String.format("order_for_discount_refund_payment_%s_%s", corpId, refundNo);
        distributedLock.lock(key, "", 3, 180, 3000);
        try {
            // WAIT_PAYMENT, ON_PAYMENT or COMPLETED_PAYMENT refunds are rejected here, so account
            // details can change only after a failure.
            if (PaymentStatusEnum.FAILED.getValue() != discountRefund.getPaymentStatus()) {
                log.warn("退款单refundNo:{}退款状态不为退款失败", refundNo);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "退款状态为退款失败的退款单才能编辑账号信息");
            }
            // A FAILED refund whose flag is 0 cannot be edited either; only the wrong-account
            // event sets the flag to 1.
            if (NumberUtils.INTEGER_ZERO.equals(discountRefund.getIsNeedModAccount())) {
                log.warn("退款单refundNo:{}不需要编辑账号信息", refundNo);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "不能编辑该退款单账号信息");
            }

            discountRefund.setPaymentStatus(PaymentStatusEnum.WAIT_PAYMENT.getValue());
            discountRefund.setIsNeedModAccount(NumberUtils.INTEGER_ZERO);
            discountRefund.setFailReason("");
            discountRefund.setUpdateTime(new Date());
            discountRefund.setUpdateBy(userInfo.getId());
            discountRefund.setAccountName(reqDto.getAccountName());
            discountRefund.setBankNo(reqDto.getBankNo());
            discountRefund.setBankName(reqDto.getBankName());
            discountRefund.setAccountType(reqDto.getAccountType());
            // updateByPrimaryKey writes the whole loaded row, so every field read above goes back
            // together with the changed ones.
            orderForDiscountRefundMapper.updateByPrimaryKey(discountRefund);

            OrderForDiscount orderForDiscount = orderForDiscountMapper.selectByCorpIdAndNum(corpId,
                    discountRefund.getOrderForDiscountNo());
            RefundWayEnum refundWayEnum = RefundWayEnum.get(discountRefund.getRefundWay());
            // A same-way refund's transaction is found by purchase number. A transfer is found by
            // the mark-prefixed refund number that confirmPayment sent as the business refund
            // number.
            if (RefundWayEnum.REFUND_THE_SAME_WAY.getValue() == refundWayEnum.getValue()) {
                refundPaymentService.updateTransAccountInfo(corpId, discountRefund.getOrderForDiscountNo(),
                        reqDto.getAccountName(), reqDto.getBankNo(), null, reqDto.getAccountType(),
                        orderForDiscount.getBizUnitCode(), userInfo.getBizId(), null, reqDto.getBankName());
            } else {
                refundPaymentService.updateTransAccountInfo(corpId, null,
                        reqDto.getAccountName(), reqDto.getBankNo(),
                        RefundPaymentBusinessTypeEnum.ORDER_FOR_DISCOUNT_REFUND.getMark() + refundNo,
                        reqDto.getAccountType(), orderForDiscount.getBizUnitCode(), userInfo.getBizId(),
                        null, reqDto.getBankName());
            }
        } finally {
            distributedLock.unlock(key);
            log.info("discountRefund modAccount unlock key:{} success", key);
        }
    }

    /**
     * Joins each refund with the maps loaded by list, keeping the order of the refunds. Each
     * refund's discount and student must be in their maps. Pay channel and creator name are
     * optional and stay unset when their map is empty or lacks the key.
     */
    private List<DiscountRefundRespDto> buildListResult(List<OrderForDiscountRefund> refunds, Map<Long, PayRecord> orderForDiscountId2ObjMap,
                                                        Map<Long, Discount> discountId2ObjMap, Map<Long, String> userId2NameMap,
                                                        Map<String, String> bizUnitCode2NameMap, Map<Long, Student> studentId2ObjMap,
                                                        boolean isNeedMaskMobile) {
        List<DiscountRefundRespDto> refundRespDtos = Lists.newArrayList();
        for (OrderForDiscountRefund refund : refunds) {
            DiscountRefundRespDto discountRefundRespDto = new DiscountRefundRespDto();
            refundRespDtos.add(discountRefundRespDto);

            Discount discount = discountId2ObjMap.get(refund.getDiscountId());
            Student student = studentId2ObjMap.get(refund.getStudentId());

            discountRefundRespDto.setRefundNo(refund.getRefundNo());
            discountRefundRespDto.setOrderForDiscountNo(refund.getOrderForDiscountNo());
            discountRefundRespDto.setDiscountNo(discount.getDiscountNo());
            discountRefundRespDto.setDiscountName(discount.getName());
            discountRefundRespDto.setDiscountWay(discount.getWay());
            // DiscountWayEnum.get and RefundWayEnum.get below are used without a null check, so
            // every stored way is expected to match an enum value.
            discountRefundRespDto.setDiscountWayDesc(DiscountWayEnum.get(discount.getWay()).getDesc());
            discountRefundRespDto.setDiscountAmount(discount.getAmount());
            discountRefundRespDto.setBizUnitName(bizUnitCode2NameMap.get(discount.getBizUnitCode()));
            Long orderForDiscountId = refund.getOrderForDiscountId();
            if (MapUtils.isNotEmpty(orderForDiscountId2ObjMap) && orderForDiscountId2ObjMap.containsKey(orderForDiscountId)) {
                discountRefundRespDto.setPayChannelId(orderForDiscountId2ObjMap.get(orderForDiscountId).getPayChannelId());
                discountRefundRespDto.setPayChannelName(orderForDiscountId2ObjMap.get(orderForDiscountId).getPayChannelName());
            }
            discountRefundRespDto.setStudentName(student.getStudentName());
            discountRefundRespDto.setMobile(student.getMobile());
            if (isNeedMaskMobile) {
                discountRefundRespDto.setMobile(BaseUtils.maskMobile(student.getMobile()));
            }
            discountRefundRespDto.setRefundAmount(refund.getRefundAmount());
            // The deposit amount is parsed from the discount's condition text, which must hold a
            // whole number. Otherwise Long.parseLong throws NumberFormatException and the whole
            // list call fails.
            discountRefundRespDto.setFrontMoney(Long.parseLong(discount.getDiscountCondition()));
            discountRefundRespDto.setApproveNo(refund.getApproveNo());
            ApproveStatusEnum approveStatusEnum = ApproveStatusEnum.get(refund.getApproveStatus());
            if (Objects.nonNull(approveStatusEnum)) {
                discountRefundRespDto.setApproveStatus(refund.getApproveStatus());
                discountRefundRespDto.setApproveStatusDesc(approveStatusEnum.getDesc());
            }
            PaymentStatusEnum paymentStatusEnum = PaymentStatusEnum.get(refund.getPaymentStatus());
            if (Objects.nonNull(paymentStatusEnum)) {
                discountRefundRespDto.setPaymentStatus(refund.getPaymentStatus());
                discountRefundRespDto.setPaymentStatusDesc(paymentStatusEnum.getDesc());
            }
            discountRefundRespDto.setRefundWay(refund.getRefundWay());
            discountRefundRespDto.setRefundWayDesc(RefundWayEnum.get(refund.getRefundWay()).getDesc());
            discountRefundRespDto.setCreateTime(refund.getCreateTime());
            if (MapUtils.isNotEmpty(userId2NameMap)) {
                discountRefundRespDto.setCreatorName(userId2NameMap.get(refund.getCreateBy()));
            }

            discountRefundRespDto.setIsNeedModAccount(refund.getIsNeedModAccount());
            discountRefundRespDto.setFailReason(refund.getFailReason());
        }
        return refundRespDtos;
    }

    /**
     * Loads the purchase and rejects a refund in any of these cases: the purchase is missing,
     * already flagged refunded or already used, has a refund in approval, has a refund waiting
     * for, in, failed or completed payout, or has a pay record still paying. The checks run in
     * that order, and the first one that matches sets the error message.
     */
    private OrderForDiscount checkIsCanRefund(String corpId, String orderForDiscountNo) {
        OrderForDiscount orderForDiscount = orderForDiscountMapper.selectByCorpIdAndNum(corpId, orderForDiscountNo);
        if (Objects.isNull(orderForDiscount)) {
            log.warn("根据corpId:{},orderForDiscountNo:{}未查询到记录", corpId, orderForDiscountNo);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "优惠购买记录编号不合法");
        }
        if (NumberUtils.INTEGER_ONE.equals(orderForDiscount.getIsRefund())) {
            log.warn("orderForDiscountNo:{}已发生过退款", orderForDiscount);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该定金优惠已发起过退款");
        }

        if (NumberUtils.INTEGER_ONE.equals(orderForDiscount.getIsUsed())) {
            log.warn("orderForDiscountNo:{}已被使用", orderForDiscount);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该定金优惠已被使用");
        }

        // Only IN_APPROVAL blocks here. A refund whose approval ended without a pass does not stop
        // a new request.
        Set<Integer> approveStatus = Sets.newHashSet(ApproveStatusEnum.IN_APPROVAL.getValue());
        List<OrderForDiscountRefund> refunds = orderForDiscountRefundMapper.selectByOrderForDiscountIdAndApproveStatus(
                orderForDiscount.getId(), approveStatus);
        if (CollectionUtils.isNotEmpty(refunds)) {
            log.warn("orderForDiscountNo:{}, orderForDiscountId:{}存在审批中的定金优惠退款单",
                    orderForDiscountNo, orderForDiscount.getId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该订单存在审批中的定金优惠退款单");
        }

        // REFUSED_PAYMENT is not in this set, so a refused refund does not block a new one.
        Set<Integer> paymentStatus = Sets.newHashSet(PaymentStatusEnum.WAIT_PAYMENT.getValue(),
                PaymentStatusEnum.ON_PAYMENT.getValue(),
                PaymentStatusEnum.FAILED.getValue(),
                PaymentStatusEnum.COMPLETED_PAYMENT.getValue());
        refunds = orderForDiscountRefundMapper.selectByOrderForDiscountIdAndPaymentStatus(
                orderForDiscount.getId(), paymentStatus);
        if (CollectionUtils.isNotEmpty(refunds)) {
            log.warn("orderForDiscountNo:{}存在待退款/退款中/退款失败/已退款的退款单", orderForDiscountNo);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该订单存在待退款/退款中/退款失败/已退款的退款单");
        }

        // A pay record still in progress would change the amount checked next, so the refund waits
        // until it settles.
        boolean hasPayingRecord = payRecordMapper.hasPayingRecord(corpId, orderForDiscount.getId(), 
                PayRecordBusinessTypeEnum.ORDER_FOR_DISCOUNT.getValue());
        if (hasPayingRecord) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该优惠购买记录存在支付中的支付单,暂不能发起退款");
        }

        return orderForDiscount;
    }

    /**
     * A paid purchase can only be refunded in full: with a real pay amount of 500000, a request of
     * 500000 passes and 400000 is rejected. An unpaid purchase accepts only 0, and any other pay
     * status is not checked here.
     */
    private void checkRefundAmount(Long realRefundAmount, OrderForDiscount orderForDiscount) {
        if (PayStatusEnum.PAID.getValue() == orderForDiscount.getPayStatus()) {
            if (!orderForDiscount.getRealPayAmount().equals(realRefundAmount)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "退款金额需等于定金优惠的实付金额");
            }
        } else if (PayStatusEnum.UN_PAY.getValue() == orderForDiscount.getPayStatus() &&
                !NumberUtils.LONG_ZERO.equals(realRefundAmount)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未支付的定金优惠退款金额需等于0");
        }
    }

    /**
     * Picks the payout method when the request gives none, checking in this order: a non-positive
     * amount gives REFUND_THE_SAME_WAY; a positive carried amount, or any pay record on a channel
     * outside the pay system, gives TRANSFER; otherwise the money goes back the way it came. For
     * example, 500000 with a carried amount of 0 and only pay-system channels gives
     * REFUND_THE_SAME_WAY.
     */
    private int getRefundWay(String corpId, OrderForDiscount orderForDiscount, Long refundAmount) {
        if (refundAmount <= 0) {
            return RefundWayEnum.REFUND_THE_SAME_WAY.getValue();
        }

        if (orderForDiscount.getCarriedAmount() > 0) {
            return RefundWayEnum.TRANSFER.getValue();
        }

        boolean isContainNonePaySystemPayChannel = payRecordMapper.isContainNonePaySystemPayChannel(corpId, orderForDiscount.getId(),
                PayRecordBusinessTypeEnum.ORDER_FOR_DISCOUNT.getValue());
        if (isContainNonePaySystemPayChannel) {
            return RefundWayEnum.TRANSFER.getValue();
        }
        return RefundWayEnum.REFUND_THE_SAME_WAY.getValue();
    }

    /**
     * Builds the unsaved refund row from the purchase and the request, with a refund number from
     * IdGen. The account fields come from the request's bank account DTO, and the business unit
     * code comes from the caller.
     */
    private OrderForDiscountRefund buildOrderForDiscountRefund(CurrentUserInfo userInfo, DiscountRefundAddReqDto reqDto,
                                                               OrderForDiscount orderForDiscount, String bizUnitCode) {
        OrderForDiscountRefund orderForDiscountRefund = new OrderForDiscountRefund();
        orderForDiscountRefund.setBizId(userInfo.getBizId());
        orderForDiscountRefund.setCorpId(userInfo.getCorpId());
        orderForDiscountRefund.setRefundNo(idGen.getNum());
        orderForDiscountRefund.setOrderForDiscountId(orderForDiscount.getId());
        orderForDiscountRefund.setOrderForDiscountNo(orderForDiscount.getNum());
        orderForDiscountRefund.setStudentId(orderForDiscount.getStudentId());
        orderForDiscountRefund.setPaymentStatus(NumberUtils.INTEGER_ZERO);
        orderForDiscountRefund.setRefundAmount(reqDto.getRealRefundAmount());
        orderForDiscountRefund.setAccountType(reqDto.getAccountType());
        orderForDiscountRefund.setAccountName(reqDto.getBankAccountDto().getAccountName());
        orderForDiscountRefund.setBankNo(reqDto.getBankAccountDto().getBankNo());
        orderForDiscountRefund.setBankName(reqDto.getBankAccountDto().getBankName());

        // A zero amount is PASSED and COMPLETED_PAYMENT at once, with the pass time set. Any other
        // amount keeps payment status 0 and IN_APPROVAL until the approval callback arrives.
        if (NumberUtils.LONG_ZERO.equals(reqDto.getRealRefundAmount())) {
            orderForDiscountRefund.setPaymentStatus(PaymentStatusEnum.COMPLETED_PAYMENT.getValue());
            orderForDiscountRefund.setApproveStatus(ApproveStatusEnum.PASSED.getValue());
            orderForDiscountRefund.setApprovePassTime(new Date());
        } else {
            orderForDiscountRefund.setPaymentStatus(NumberUtils.INTEGER_ZERO);
            orderForDiscountRefund.setApproveStatus(ApproveStatusEnum.IN_APPROVAL.getValue());
        }
        orderForDiscountRefund.setRefundReason(reqDto.getRefundReason());
        // Starts empty and is filled by applyEvent once the OA request succeeds.
        // updateApproveStatus finds the refund by this value.
        orderForDiscountRefund.setApproveNo("");
        orderForDiscountRefund.setRemark(reqDto.getRemark());
        orderForDiscountRefund.setCreateBy(userInfo.getId());
        orderForDiscountRefund.setCreateTime(new Date());
        orderForDiscountRefund.setUpdateBy(userInfo.getId());
        orderForDiscountRefund.setUpdateTime(new Date());
        orderForDiscountRefund.setIsDeleted(NumberUtils.INTEGER_ZERO);
        orderForDiscountRefund.setDiscountId(orderForDiscount.getDiscountId());
        orderForDiscountRefund.setBizUnitCode(bizUnitCode);
        orderForDiscountRefund.setIsNeedModAccount(NumberUtils.INTEGER_ZERO);
        orderForDiscountRefund.setFailReason("");
        return orderForDiscountRefund;
    }

    /**
     * Starts the OA approval for a positive refund. The creator must have an OA user id, and a
     * REFUND flow template with template info must exist. The chain has two or three nodes in
     * order: for a creator whose role is 课程顾问（分校）, the 招生主管 and 分校校长 users linked to that creator;
     * then every 课程顾问（内勤岗） user; then every 总部财务 user. A missing second or third group stops the
     * request.
     */
    private void applyEvent(OrderForDiscountRefund orderForDiscountRefund, CurrentUserInfo userInfo,
                            Student student, ExamType examType, String discountName) {
        String weworkUserId = userInfo.getWeworkUserId();
        if (StringUtils.isBlank(weworkUserId)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户不是企微成员，暂不能发起退款审批流程");
        }

        FlowTemplateDetail templateDetail = flowTemplateDetailMapper.getByCorpIdAndTemplateType(
                userInfo.getCorpId(), FlowTemplateTypeEnum.REFUND.getValue());
        if (Objects.isNull(templateDetail) || StringUtils.isBlank(templateDetail.getTemplateInfo())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未配置退款审批模板，暂不能发起退款审批流程");
        }

        Set<String> firstApprover = Sets.newHashSet();
        Set<String> secondApprover = Sets.newHashSet();
        Set<String> thirdApprover = Sets.newHashSet();

        Map<String, List<String>> headWeworkUserIds = scrmUserService.getWeworkUserIdsByRoleName(
                userInfo.getCorpId(), Sets.newHashSet("课程顾问（内勤岗）", "总部财务"));

        // Starts at 1 and becomes 0 only for a 课程顾问（分校） creator. A value of 0 adds the first
        // approval node, and the same value is sent in the 非分校课程顾问 number field.
        int isBranchSchoolCourseAdviser = NumberUtils.INTEGER_ONE;
        // 发起人为分校课程顾问时，首个审批节点为招生主管/分校校长
        if ("课程顾问（分校）".equals(userInfo.getCurRole().getRoleName())) {
            // The lookup must return at least one of the two roles, otherwise the request fails;
            // users found under both roles are merged into one node.
            Map<String, List<String>> branchSchoolWeworkUserIds = scrmUserService.getRoleNameWeworkUserIdsByUserIdAndRoleNames(
                    userInfo.getCorpId(), userInfo.getId(), Sets.newHashSet("招生主管", "分校校长"));
            if (MapUtils.isEmpty(branchSchoolWeworkUserIds)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未查询到【招生主管】/【分校校长】角色的用户");
            }
            if (branchSchoolWeworkUserIds.containsKey("招生主管")) {
                firstApprover.addAll(branchSchoolWeworkUserIds.get("招生主管"));
            }
            if (branchSchoolWeworkUserIds.containsKey("分校校长")) {
                firstApprover.addAll(branchSchoolWeworkUserIds.get("分校校长"));
            }
            isBranchSchoolCourseAdviser = NumberUtils.INTEGER_ZERO;
        }

        // These checks run before the try block, so their messages reach the caller unchanged. The
        // role map is fetched once for both head-office roles.
        if (MapUtils.isEmpty(headWeworkUserIds) || !headWeworkUserIds.containsKey("课程顾问（内勤岗）")) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未查询到【课程顾问（内勤岗）】角色的用户");
        }
        secondApprover.addAll(headWeworkUserIds.get("课程顾问（内勤岗）"));

        if (MapUtils.isEmpty(headWeworkUserIds) || !headWeworkUserIds.containsKey("总部财务")) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未查询到【总部财务】角色的用户");
        }
        thirdApprover.addAll(headWeworkUserIds.get("总部财务"));

        // Any exception in this block is rethrown as a BusinessException. A BusinessException
        // keeps its message, and any other exception gets a generic retry message; the transaction
        // in add then rolls back the new row.
        try {
            TemplateDetailResp templateDetailResp = JacksonUtil.str2Obj(templateDetail.getTemplateInfo(),
                    TemplateDetailResp.class);
            List<Control> controls = templateDetailResp.getTemplateContent().getControls();

            String token = approveTokenService.getAccessToken(userInfo.getCorpId());
            ApplyEventReq applyEventReq = new ApplyEventReq();
            applyEventReq.setTemplateId(templateDetail.getTemplateId());
            applyEventReq.setCreatorUserId(weworkUserId);
            applyEventReq.setUseTemplateApprover(NumberUtils.INTEGER_ZERO);

            // Nodes are appended first, second, third, so the branch-school node, when present,
            // comes before the 课程顾问（内勤岗） and 总部财务 nodes.
            List<NodeApprover> nodeApprovers = Lists.newArrayList();
            applyEventReq.setNodeApprover(nodeApprovers);

            if (isBranchSchoolCourseAdviser == NumberUtils.INTEGER_ZERO) {
                NodeApprover nodeApprover = new NodeApprover();
                nodeApprover.setAttr(NumberUtils.INTEGER_ONE);
                nodeApprover.setUserId(firstApprover);
                nodeApprovers.add(nodeApprover);
            }

            NodeApprover nodeApprover = new NodeApprover();
            nodeApprover.setAttr(NumberUtils.INTEGER_ONE);
            nodeApprover.setUserId(secondApprover);
            nodeApprovers.add(nodeApprover);

            nodeApprover = new NodeApprover();
            nodeApprover.setAttr(NumberUtils.INTEGER_ONE);
            nodeApprover.setUserId(thirdApprover);
            nodeApprovers.add(nodeApprover);

            ApplyData applyData = new ApplyData();
            List<Content> contents = Lists.newArrayList();
            List<SummaryReq> summaryReqList = Lists.newArrayList();
            applyEventReq.setSummaryList(summaryReqList);

            // Every control in the stored template gets a content entry with the control's id,
            // matched on its first title text. Unknown titles get an empty Text value. Controls
            // default to Text, with 附件 sent as File with an empty file list and 非分校课程顾问 sent as
            // Number.
            for (Control control : controls) {
                Content content = new Content();
                contents.add(content);
                String id = control.getProperty().getId();
                content.setId(id);
                content.setControl("Text");

                cn.mirevo.wework.sdk.entity.oa.Value value = new cn.mirevo.wework.sdk.entity.oa.Value();
                String textName = control.getProperty().getTitle().get(0).getText();
                switch (textName) {
                    case "退款单类型":
                        value.setText("优惠券退款");
                        break;
                    case "退款单编号":
                        value.setText(orderForDiscountRefund.getRefundNo());
                        break;
                    case "订单编号":
                        value.setText(orderForDiscountRefund.getOrderForDiscountNo());
                        break;
                    // The course field is a single space, and the discount name goes into the
                    // summary instead. Summary entries are created only here, at 学员姓名 and at 退款原因,
                    // in template order.
                    case "课程名称":
                        value.setText(" ");
                        SummaryReq summaryReq  = new SummaryReq();
                        summaryReqList.add(summaryReq);
                        List<SummaryInfoReq> infoReqs = Lists.newArrayList();
                        summaryReq.setSummaryInfo(infoReqs);
                        SummaryInfoReq summaryInfoReq = new SummaryInfoReq();
                        infoReqs.add(summaryInfoReq);
                        summaryInfoReq.setText("优惠名称：" + discountName);
                        summaryInfoReq.setLang("zh_CN");
                        break;
                    case "考试类型":
                        if (Objects.nonNull(examType)) {
                            value.setText(examType.getExamTypeName());
                        } else {
                            value.setText(" ");
                        }
                        break;
                    case "学员姓名":
                        value.setText(student.getStudentName());
                        summaryReq  = new SummaryReq();
                        summaryReqList.add(summaryReq);
                        infoReqs = Lists.newArrayList();
                        summaryReq.setSummaryInfo(infoReqs);
                        summaryInfoReq = new SummaryInfoReq();
                        infoReqs.add(summaryInfoReq);
                        summaryInfoReq.setText("学员姓名：" + student.getStudentName());
                        summaryInfoReq.setLang("zh_CN");
                        break;
                    case "手机号":
                        value.setText(student.getMobile());
                        break;
                    case "退款金额":
                        // Stored amounts are divided by 10000 and shown with two decimals; for
                        // example, 500000 becomes 50.00.
                        value.setText(BigDecimal.valueOf(orderForDiscountRefund.getRefundAmount() / 10000.0F)
                                .setScale(2, BigDecimal.ROUND_HALF_DOWN).toString());
                        break;
                    case "退款方式":
                        value.setText(RefundWayEnum.get(orderForDiscountRefund.getRefundWay()).getDesc());
                        break;
                    case "退款类型":
                        value.setText(" ");
                        break;
                    case "退款原因":
                        value.setText(orderForDiscountRefund.getRefundReason());
                        summaryReq  = new SummaryReq();
                        summaryReqList.add(summaryReq);
                        infoReqs = Lists.newArrayList();
                        summaryReq.setSummaryInfo(infoReqs);
                        summaryInfoReq = new SummaryInfoReq();
                        infoReqs.add(summaryInfoReq);
                        summaryInfoReq.setText("退款原因：" + orderForDiscountRefund.getRefundReason());
                        summaryInfoReq.setLang("zh_CN");
                        break;
                    case "账号姓名":
                        value.setText(orderForDiscountRefund.getAccountName());
                        break;
                    case "收款账号":
                        value.setText(orderForDiscountRefund.getBankNo());
                        break;
                    case "备注":
                        value.setText(orderForDiscountRefund.getRemark());
                        break;
                    case "附件":
                        content.setControl("File");
                        List<ApproveFile> files = new ArrayList<>();
                        value.setFiles(files);
                        break;
                    case "成绩结果":
                        value.setText("");
                        break;
                    case "非分校课程顾问":
                        content.setControl("Number");
                        value.setNewNumber(String.valueOf(isBranchSchoolCourseAdviser));
                        break;
                    case "新课程编号":
                        value.setText("");
                        break;
                    case "新课程名称":
                        value.setText("");
                        break;
                    case "优惠后总价":
                        value.setText("");
                        break;
                    case "协议退费规则":
                        value.setText("");
                        break;
                    default:
                        break;
                }

                content.setValue(value);
            }

            applyData.setContents(contents);
            applyEventReq.setApplyData(applyData);
            log.info("applyEventReq:{}", JsonUtil.toStr(applyEventReq));
            // The creator is also the only notified user. The approval number from the response
            // becomes approveNo.
            applyEventReq.setNotifyType(1);
            applyEventReq.setNotifyer(Lists.newArrayList(weworkUserId));
            ApplyEventResp applyEventResp = oaApi.applyEvent(token, applyEventReq);
            // The whole row is saved again with the approval number, still IN_APPROVAL, so later
            // callbacks can find it by spNo.
            orderForDiscountRefund.setApproveNo(applyEventResp.getSpNo());
            orderForDiscountRefund.setApproveStatus(ApproveStatusEnum.IN_APPROVAL.getValue());
            orderForDiscountRefund.setUpdateTime(new Date());
            orderForDiscountRefundMapper.updateByPrimaryKey(orderForDiscountRefund);
        } catch (Exception e) {
            log.error("解析模板详情:{}异常", templateDetail.getTemplateInfo(), e);
            String tipMsg = "发起优惠审批申请失败,请稍后重试";
            if (e instanceof BusinessException) {
                tipMsg = e.getMessage();
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
        }
    }

    /**
     * Moves a refund from WAIT_PAYMENT to ON_PAYMENT. An unknown refund number or any other status
     * is logged and ignored, so a repeated pass event changes nothing.
     */
    private void handleRefundAuditPassEvent(String refundNo) {
        log.info("handleRefundAuditPassEvent,refundNo:{}", refundNo);
        OrderForDiscountRefund orderForDiscountRefund =
                orderForDiscountRefundMapper.selectByRefundNo(refundNo);
        if (Objects.isNull(orderForDiscountRefund)) {
            log.warn("根据refundNo:{}未查询到记录", refundNo);
            return;
        }

        Integer paymentStatus = orderForDiscountRefund.getPaymentStatus();
        if (PaymentStatusEnum.WAIT_PAYMENT.getValue() != paymentStatus) {
            log.warn("退款单refundNo:{}的打款状态为:{},放弃处理", refundNo, paymentStatus);
            return;
        }

        orderForDiscountRefundMapper.updatePaymentStatus(PaymentStatusEnum.ON_PAYMENT.getValue(),
                null, NumberUtils.LONG_MINUS_ONE, orderForDiscountRefund.getId());
    }

    /**
     * Marks a payout as failed because of the receiving account. It notifies the creator, then
     * sets FAILED, stores the reason and sets isNeedModAccount to 1, which modAccount requires
     * before it accepts new account details. Completed refunds are left untouched.
     */
    private void handleRefundTransWrongAccountEvent(String refundNo, String refuseReason) {
        log.info("handleRefundTransWrongAccountEvent,refundNo:{}", refundNo);
        OrderForDiscountRefund orderForDiscountRefund =
                orderForDiscountRefundMapper.selectByRefundNo(refundNo);
        if (Objects.isNull(orderForDiscountRefund)) {
            log.warn("根据refundNo:{}未查询到优惠订单退款单", refundNo);
            return;
        }
        if (PaymentStatusEnum.COMPLETED_PAYMENT.getValue() == orderForDiscountRefund.getPaymentStatus()) {
            log.warn("退款单:{}的退款状态为已退款，放弃处理", refundNo);
            return;
        }
        // 入款帐号错误时
        String target = scrmUserService.getWeworkUserIdByUserId(orderForDiscountRefund.getCreateBy());
        // A failed reminder is only logged, so the status change below still happens.
        try {
            scrmRemindService.sendMsg(orderForDiscountRefund.getCorpId(),
                    target, MessageFormat.format(REFUND_FAILED_REMIND_STR[0], refundNo, refuseReason));
        } catch (Exception e) {
            log.error("remindForWaitPayOrder: 推送北辰提醒失败，e:", e);
        }
        // The whole row is written back, with the fail reason shown in the list and the flag that
        // unlocks modAccount.
        orderForDiscountRefund.setIsNeedModAccount(NumberUtils.INTEGER_ONE);
        orderForDiscountRefund.setFailReason(refuseReason);
        orderForDiscountRefund.setPaymentStatus(PaymentStatusEnum.FAILED.getValue());
        orderForDiscountRefund.setUpdateTime(new Date());
        orderForDiscountRefundMapper.updateByPrimaryKey(orderForDiscountRefund);
    }

    /**
     * 若商户还没有支付配置，从支付中心获取appId并保存
     * @param corpId 当前用户所在企业的corpId
     * @param bizId  当前用户所在企业的bizId
     */
    private void checkAndSaveAppId(String corpId, Long bizId) {
        PaySetting paySetting = paySettingMapper.selectByCorpId(corpId);
        // 已有支付配置，无需保存
        if (Objects.nonNull(paySetting)) {
            return;
        }
        // 根据corpId调用支付中心接口获取appId，若已开通支付系统则保存appId
        BaseResponse<String> baseResponse;
        try {
            baseResponse = payInnerCertService.queryAppId(corpId);
            log.info("corpId:{}, baseResponse:{}", corpId, baseResponse);
        } catch (Exception ex) {
            log.error("根据corpId:{}调用支付支付中心获取appId接口发生异常:", corpId, ex);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "系统开小差了，请稍后重试");
        }
        // An unsuccessful response passes on the pay center's own message. A successful response
        // with a blank appId is reported as the pay system not being enabled, and both stop add
        // before any refund is built.
        if (!baseResponse.isSuccess()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, baseResponse.getMsg());
        }
        if (StringUtils.isBlank(baseResponse.getData())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前商户还未开通支付系统");
        }
        paySetting = new PaySetting();
        paySetting.setBizId(bizId);
        paySetting.setCorpId(corpId);
        paySetting.setAppId(baseResponse.getData());
        paySetting.setSecret("");
        paySetting.setCreateBy(NumberUtils.LONG_MINUS_ONE);
        paySetting.setUpdateBy(NumberUtils.LONG_MINUS_ONE);
        Date date = new Date();
        paySetting.setCreateTime(date);
        paySetting.setUpdateTime(date);
        // Saved through insertOrIgnore with an empty secret and -1 as creator; later calls for
        // this corp return at the first check.
        paySettingMapper.insertOrIgnore(paySetting);
    }

    /**
     * Records a payout that was marked done in the pay center. Under a lock keyed by the bare
     * refund number, it returns early for refunds already COMPLETED_PAYMENT. Otherwise it sets
     * COMPLETED_PAYMENT, syncs the customer center, inserts one offline detail row for the full
     * refund amount and passes that row to FinanceService.
     */
    private void handleMarkRefundSuccessEvent(String refundNo, PayEvent payEvent) {
        log.info("order discount handleMarkRefundSuccessEvent, refundNo:{}, payEvent:{}", refundNo, payEvent);
        // This key is the bare refund number, not the payment-lock key used by confirmPayment,
        // refusePayment and modAccount.
        distributedLock.lock(refundNo, "", 3, 180, 3000);
        try {
            OrderForDiscountRefund orderForDiscountRefund = orderForDiscountRefundMapper.selectByRefundNo(refundNo);
            if (Objects.isNull(orderForDiscountRefund)) {
                log.warn("根据refundNo:{}未查询到优惠订单退款记录", refundNo);
                return;
            }
            // A repeated mark-deal event after completion stops here, so it adds no second detail
            // row and no second finance report.
            if (PaymentStatusEnum.COMPLETED_PAYMENT.getValue() == orderForDiscountRefund.getPaymentStatus()) {
                log.warn("优惠退款单打款状态已经为已打款，放弃处理");
                return;
            }

            orderForDiscountRefundMapper.updatePaymentStatus(PaymentStatusEnum.COMPLETED_PAYMENT.getValue(),
                    null, NumberUtils.LONG_MINUS_ONE, orderForDiscountRefund.getId());

            Long bizId = orderForDiscountRefund.getBizId();
            String corpId = orderForDiscountRefund.getCorpId();
            Integer businessDataType = RefundPaymentBusinessTypeEnum.ORDER_FOR_DISCOUNT_REFUND.getValue();
            Long businessDataId = orderForDiscountRefund.getId();
            // 同步[订单退款信息]到客户中心
            try {
                // A customer-center failure is only logged, so the detail row and the finance
                // report are still written.
                syncToCustomerOrderStatus(orderForDiscountRefund);
            } catch (Exception e) {
                log.error("同步[订单退款信息]到客户中心异常,orderForDiscountRefundId:{}", orderForDiscountRefund.getId(), e);
            }

            List<RefundPaymentDetail> refundPaymentDetails = Lists.newArrayList();
            RefundPaymentDetail refundPaymentDetail = new RefundPaymentDetail();
            refundPaymentDetails.add(refundPaymentDetail);
            refundPaymentDetail.setBizId(bizId);
            refundPaymentDetail.setCorpId(corpId);
            refundPaymentDetail.setBusinessDataType(businessDataType);
            refundPaymentDetail.setBusinessDataId(businessDataId);
            refundPaymentDetail.setBizRefundNum(orderForDiscountRefund.getRefundNo());
            refundPaymentDetail.setRefundAmount(orderForDiscountRefund.getRefundAmount());
            // The event's unique id becomes the request id and its event time the success time.
            // The refund number fills both bizRefundNum and refundNum, and the purchase number
            // fills both order fields.
            refundPaymentDetail.setRequestId(payEvent.getUniqueId());
            refundPaymentDetail.setChannelTypeName("线下退款");
            refundPaymentDetail.setRefundSuccessTime(payEvent.getEventTime());
            refundPaymentDetail.setOrderNum(orderForDiscountRefund.getOrderForDiscountNo());
            refundPaymentDetail.setOutOrderNum(orderForDiscountRefund.getOrderForDiscountNo());
            refundPaymentDetail.setRefundNum(refundNo);
            refundPaymentDetail.setCreateBy(NumberUtils.LONG_MINUS_ONE);
            refundPaymentDetail.setCreateTime(new Date());
            refundPaymentDetailMapper.batchInsert(refundPaymentDetails);
            financeService.handleDiscountRefundReport(orderForDiscountRefund, refundPaymentDetails);
        } finally {
            distributedLock.unlock(refundNo);
        }
    }

    /**
     * Sends two updates for the purchase number to the customer center. The first is the refund
     * info with status REFUNDED and the full refund amount. The second is pay status REFUND with
     * the purchase's real paid amount, or 0 when the purchase row is not found. An exception from
     * either call propagates to handleMarkRefundSuccessEvent, which logs it.
     */
    private void syncToCustomerOrderStatus(OrderForDiscountRefund orderForDiscountRefund) {
        SetOrderRefundInfoReq req = new SetOrderRefundInfoReq();
        req.setBizId(orderForDiscountRefund.getBizId());
        req.setSource(permissionPrefix);
        req.setOrderNo(orderForDiscountRefund.getOrderForDiscountNo());
        req.setRefundAmount(orderForDiscountRefund.getRefundAmount());
        req.setRefundNo(orderForDiscountRefund.getRefundNo());
        req.setRefundStatus(RefundStatusEnum.REFUNDED.getValue());
        ccCustomerOrderService.setOrderRefundInfo(req);

        // 已退款
        SetOrderPayStatusReq setOrderPayStatusReq = new SetOrderPayStatusReq();
        setOrderPayStatusReq.setBizId(orderForDiscountRefund.getBizId());
        setOrderPayStatusReq.setSource(permissionPrefix);
        setOrderPayStatusReq.setOrderNo(orderForDiscountRefund.getOrderForDiscountNo());
        setOrderPayStatusReq.setPayStatus(cn.mirevo.customer.center.enums.PayStatusEnum.REFUND.getValue());
        OrderForDiscount orderForDiscount = orderForDiscountMapper.selectByPrimaryKey(orderForDiscountRefund.getOrderForDiscountId());
        setOrderPayStatusReq.setPaidAmount(0L);
        if (orderForDiscount != null) {
            setOrderPayStatusReq.setPaidAmount(orderForDiscount.getRealPayAmount());
        }
        ccCustomerOrderService.setOrderPayStatus(setOrderPayStatusReq);
    }
}
