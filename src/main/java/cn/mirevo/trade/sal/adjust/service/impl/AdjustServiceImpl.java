/*
 * Handles adjustment records attached to an order refund that has finished paying out: an
 * adjustment either collects more money (ADJUST_PAY) or refunds more (ADJUST_REFUND). To create
 * one, add checks the refund in checkAndGetOrderRefund, caps the amount with
 * getAdjustMaxPayAndRefundAmount and inserts the row in saveAndGetAdjustRecord. A refund
 * adjustment also opens an approval through the wework OA API in applyEvent, which stores the
 * returned sp number as approveNo. updateApproveStatus later receives approval results by that
 * number and, on PASSED, submits the transfer in confirmPayment. handlePayEvent then moves
 * paymentStatus through ON_PAYMENT, FAILED, REFUSED_PAYMENT or COMPLETED_PAYMENT. Redis locks
 * keyed by profile, prefix and a refund or adjust number serialize add, pay and modAccount.
 */
package cn.mirevo.trade.sal.adjust.service.impl;

import cn.mirevo.pay.business.dto.vo.ApproveResult;
import cn.mirevo.pay.business.dto.vo.TransWrongAccountDto;
import cn.mirevo.pay.business.enums.PayEventType;
import cn.mirevo.pay.business.event.PayEvent;
import cn.mirevo.trade.common.dto.StrIdDto;
import cn.mirevo.trade.common.enums.AccountTypeEnum;
import cn.mirevo.trade.common.enums.AdjustTypeEnum;
import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.FlowTemplateTypeEnum;
import cn.mirevo.trade.common.enums.PayRecordBusinessTypeEnum;
import cn.mirevo.trade.common.enums.PayStatusEnum;
import cn.mirevo.trade.common.enums.PaymentStatusEnum;
import cn.mirevo.trade.common.enums.RefundPaymentBusinessTypeEnum;
import cn.mirevo.trade.common.enums.RefundTransferEnum;
import cn.mirevo.trade.common.utils.DownloadUtils;
import cn.mirevo.trade.common.utils.IdGen;
import cn.mirevo.trade.common.utils.RedisDistributedLock;
import cn.mirevo.trade.dal.adjust.dto.AdjustListQueryCondition;
import cn.mirevo.trade.dal.adjust.entity.AdjustRecord;
import cn.mirevo.trade.dal.adjust.mapper.AdjustRecordMapper;
import cn.mirevo.trade.dal.common.entity.FlowTemplateDetail;
import cn.mirevo.trade.dal.common.mapper.FlowTemplateDetailMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderForDiscount;
import cn.mirevo.trade.dal.order.entity.PayRecord;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.OrderForDiscountMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.PayRecordMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.refund.entity.OrderRefund;
import cn.mirevo.trade.dal.refund.entity.RefundPaymentDetail;
import cn.mirevo.trade.dal.refund.entity.RefundToHistoryOrder;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundMapper;
import cn.mirevo.trade.dal.refund.mapper.RefundPaymentDetailMapper;
import cn.mirevo.trade.dal.refund.mapper.RefundToHistoryOrderMapper;
import cn.mirevo.trade.sal.adjust.dto.req.AdjustAccountModeReqDto;
import cn.mirevo.trade.sal.adjust.dto.req.AdjustAddReqDto;
import cn.mirevo.trade.sal.adjust.dto.req.AdjustAmountReqDto;
import cn.mirevo.trade.sal.adjust.dto.req.AdjustListReqDto;
import cn.mirevo.trade.sal.adjust.dto.req.AdjustModReqDto;
import cn.mirevo.trade.sal.adjust.dto.resp.AdjustAddRespDto;
import cn.mirevo.trade.sal.adjust.dto.resp.AdjustAmountRspDto;
import cn.mirevo.trade.sal.adjust.dto.resp.AdjustDetailRespDto;
import cn.mirevo.trade.sal.adjust.dto.resp.AdjustListRespDto;
import cn.mirevo.trade.sal.adjust.dto.resp.AdjustQueryAmountRespDto;
import cn.mirevo.trade.sal.adjust.dto.resp.AdjustRecordRespDto;
import cn.mirevo.trade.sal.adjust.service.AdjustService;
import cn.mirevo.trade.sal.common.service.ApproveTokenService;
import cn.mirevo.trade.sal.common.service.CommonService;
import cn.mirevo.trade.sal.common.service.UserBizUnitService;
import cn.mirevo.trade.sal.finance.service.FinanceService;
import cn.mirevo.trade.sal.order.dto.PayRecordDto;
import cn.mirevo.trade.sal.order.req.PayRequestReqDto;
import cn.mirevo.trade.sal.order.service.PayService;
import cn.mirevo.trade.sal.refund.dto.RefundOrTransDto;
import cn.mirevo.trade.sal.refund.dto.resp.OrderRefundDetailRespDto;
import cn.mirevo.trade.sal.refund.dto.resp.PaymentDetailRespDto;
import cn.mirevo.trade.sal.refund.service.OrderRefundService;
import cn.mirevo.trade.sal.refund.service.RefundPaymentService;
import cn.mirevo.wework.sdk.api.OaApi;
import cn.mirevo.wework.sdk.api.WwMaterialApi;
import cn.mirevo.wework.sdk.api.req.ApplyData;
import cn.mirevo.wework.sdk.api.req.ApplyEventReq;
import cn.mirevo.wework.sdk.api.req.ApproveFile;
import cn.mirevo.wework.sdk.api.req.Content;
import cn.mirevo.wework.sdk.api.req.NodeApprover;
import cn.mirevo.wework.sdk.api.req.SummaryInfoReq;
import cn.mirevo.wework.sdk.api.req.SummaryReq;
import cn.mirevo.wework.sdk.entity.material.UploadMaterialResult;
import cn.mirevo.wework.sdk.entity.oa.ApplyEventResp;
import cn.mirevo.wework.sdk.entity.oa.Control;
import cn.mirevo.wework.sdk.entity.oa.TemplateDetailResp;
import cn.mirevo.wework.sdk.entity.oa.TextLang;

import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.common.utils.BaseUtils;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.ScrmBizService;
import com.kuaike.scrm.common.service.ScrmRemindService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.io.File;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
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
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AdjustServiceImpl implements AdjustService {
    /**
     * Besides logging, every public entry point here reads the operator from
     * LoginUtils.getCurrentUser, except updateApproveStatus and handlePayEvent, which take their
     * context from their arguments.
     */
    private static final Logger log = LoggerFactory.getLogger(AdjustServiceImpl.class);

    @Resource
    private RedisDistributedLock lock;

    @Resource
    private IdGen idGen;

    @Resource
    private OaApi oaApi;

    @Resource
    private ScrmUserService scrmUserService;

    @Resource
    private ApproveTokenService approveTokenService;

    @Resource
    private WwMaterialApi mediaApi;

    @Resource
    private RefundPaymentService refundPaymentService;

    @Resource
    private UserRoleCommonService userRoleCommonService;

    @Resource
    private UserBizUnitService userBizUnitService;

    @Resource
    private CommonService commonService;

    @Resource
    private PayService payService;

    @Resource
    private OrderRefundService orderRefundService;

    @Resource
    private FinanceService financeService;

    @Resource
    private ScrmRemindService scrmRemindService;

    @Resource
    private ScrmBizService scrmBizService;

    @Resource
    private OrderRefundMapper orderRefundMapper;

    @Resource
    private AdjustRecordMapper adjustRecordMapper;

    @Resource
    private OrderMapper orderMapper;

    @Resource
    private FlowTemplateDetailMapper flowTemplateDetailMapper;

    @Resource
    private StudentMapper studentMapper;

    @Resource
    private RefundPaymentDetailMapper refundPaymentDetailMapper;

    @Resource
    private PayRecordMapper payRecordMapper;

    @Resource
    private OrderForDiscountMapper orderForDiscountMapper;

    @Resource
    private RefundToHistoryOrderMapper refundToHistoryOrderMapper;

    /**
     * Used as the first part of every lock key, so processes running under different active
     * profiles build different keys for the same document number; it is empty when the property is
     * unset.
     */
    @Value("${spring.profiles.active:}")
    private String profile;

    /**
     * Shared by all three lock sites: add appends a refund number, while modAccount and pay append
     * an adjust number.
     */
    private final String ADJUST_ADD_LOCK_PREFIX = "_LOCK_ADJUST_ADD_";

    /**
     * Passed as the expiry argument to every lock.lock call in this class.
     */
    private static final int ADJUST_PAYMENT_REDIS_LOCK_EXPIRE_TIME = 20;

    /**
     * The current role name must match one of these strings exactly before add or mod will
     * proceed.
     */
    private static final Set<String> START_ROLES = Sets.newHashSet("课程顾问（分校）", "课程顾问（总部）", "营销主管");

    /**
     * Holds a single MessageFormat template: {0} takes the adjust number and {1} the failure or
     * refusal reason. Both handlePayEvent and handleRefundTransWrongAccountEvent format element 0.
     */
    private final String[] REFUND_FAILED_REMIND_STR = {"【退款失败提醒】你提交的调账退款申请打款失败，请关注。 \n 调账单编号：{0}  \n 失败原因：{1} \n"};

    /**
     * 查询可调金额
     *
     * @param req
     * @return
     */
    @Override
    public AdjustAmountRspDto getMaxPayAndRefundAmount(AdjustAmountReqDto req) {
        // Read-only query, so no lock is taken even though it runs the same validation as add.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("getMaxPayAndRefundAmount,req:{},operatorId:{}", req, userInfo.getId());
        req.validateParams();

        // 查询退款单，判断合法性
        OrderRefund orderRefund = checkAndGetOrderRefund(userInfo.getCorpId(), req.getRefundNo());

        // 查询订单，判断合法性
        Order order = orderMapper.selectById(userInfo.getCorpId(), orderRefund.getOrderId());
        // An isDeleted value of 1 is treated the same as a missing row. The order is only checked
        // here, because the amounts below are computed from the refund and an order that
        // getAdjustMaxPayAndRefundAmount reads itself by order number.
        if (order == null || NumberUtils.INTEGER_ONE.equals(order.getIsDeleted())) {
            log.info("退款单:{}对应的订单:{}不存在", orderRefund.getRefundNo(), orderRefund.getId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "该退款单对应的订单不存在");
        }

        return getAdjustMaxPayAndRefundAmount(orderRefund, userInfo.getCorpId());
    }

    /***
     * 新建调账收款单或调账退款单
     * @param req
     * @return
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public AdjustAddRespDto add(AdjustAddReqDto req) {
        // The role check runs before the lock is taken, so a rejected user never holds or waits on
        // the per-refund lock.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("新建调账单，参数为：{}，操作人id：{}", req, userInfo.getId());
        req.validateAddParams();

        // 校验角色权限
        if (!START_ROLES.contains(userInfo.getCurRole().getRoleName())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "【课程顾问（分校）】/【课程顾问（总部）】/营销主管 角色的用户才能新建调账单");
        }

        // 加redis锁，同一退款单串行新建调账单
        String lockKey = profile + ADJUST_ADD_LOCK_PREFIX + req.getRefundNo();
        // Set only after lock.lock returns. If acquiring the lock throws, the finally block sees
        // false and does not release a lock this call never obtained.
        boolean isLockSuccess = false;
        try {
            log.info("每个退款单{}串行创建调账单，锁标识为：{}", req.getRefundNo(), lockKey);
            // 获取到锁后是ADJUST_PAYMENT_REDIS_LOCK_EXPIRE_TIME(20)s有效期，尝试3次
            lock.lock(lockKey, "", 3, ADJUST_PAYMENT_REDIS_LOCK_EXPIRE_TIME, 3000);
            isLockSuccess = true;
            log.info("上锁成功，锁标识为：{}", lockKey);
            // All validation, bound calculation and the insert run while the lock is held. A
            // second add on the same refund therefore waits, then fails in checkAndGetOrderRefund
            // because the first adjustment now counts as ongoing.
            return addRefundAdjust(req, userInfo);
        } finally {
            if (isLockSuccess) {
                // add is @Transactional, so it releases through unlockAfterTransaction rather than
                // plain unlock as modAccount and pay do.
                lock.unlockAfterTransaction(lockKey);
                log.info("新建调账单请求完成，解锁成功，锁标识为：{}", lockKey);
            }
        }
    }


    /***
     * 查询调账收款单列表
     * @param req
     * @return
     */
    @Override
    public List<AdjustListRespDto> adjustPayList(AdjustListReqDto req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("adjustPayList,req:{},operatorId:{}", req, userInfo.getId());
        req.validateParams();

        // 构造查询实体
        AdjustListQueryCondition queryCondition = convert2ListCondition(req, userInfo, AdjustTypeEnum.ADJUST_PAY.getValue());

        // 根据查询实体列表查询
        List<AdjustRecord> adjustRecords = adjustRecordMapper.selectListByCondition(queryCondition);
        // An empty page returns before the count query runs, so the page's count is left as the
        // caller sent it.
        if (CollectionUtils.isEmpty(adjustRecords)) {
            return Collections.emptyList();
        }

        // 根据查询实体计算列表数量
        Integer count = adjustRecordMapper.selectCountByCondition(queryCondition);
        req.getPageDto().setCount(count);
        return buildAdjustList(adjustRecords, userInfo.getBizId(), userInfo.getCorpId());
    }

    /***
     * 查询调账退款单列表
     * @param req
     * @return
     */
    @Override
    public List<AdjustListRespDto> adjustRefundList(AdjustListReqDto req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("adjustPayList,req:{},operatorId:{}", req, userInfo.getId());
        req.validateParams();

        // 构造查询实体
        AdjustListQueryCondition queryCondition = convert2ListCondition(req, userInfo, AdjustTypeEnum.ADJUST_REFUND.getValue());

        // 根据查询实体列表查询
        List<AdjustRecord> adjustRecords = adjustRecordMapper.selectListByCondition(queryCondition);
        if (CollectionUtils.isEmpty(adjustRecords)) {
            return Collections.emptyList();
        }

        // 根据查询实体计算列表数量
        Integer count = adjustRecordMapper.selectCountByCondition(queryCondition);
        // Writes the total back into the request's PageDto so the caller can read paging
        // information from the same object it passed in.
        req.getPageDto().setCount(count);
        return buildAdjustList(adjustRecords, userInfo.getBizId(), userInfo.getCorpId());
    }

    /**
     * Reopens a refund adjustment whose transfer failed because of a wrong account. It saves new
     * account details and sends them to the existing transfer, so the adjustment can be paid
     * again.
     */
    @Override
    public void modAccount(AdjustAccountModeReqDto req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("adjustRecord modAccount, req:{}, operatorId:{}", req, userInfo.getId());
        req.validateParams();
        String corpId = userInfo.getCorpId();
        String adjustNo = req.getAdjustNo();

        // Keyed by adjust number with the same prefix pay uses, so account edits and collection
        // payments on one adjust number never run at the same time.
        String lockKey = profile + ADJUST_ADD_LOCK_PREFIX + adjustNo;
        boolean isLockSuccess = false;
        try {
            // 获取到锁后是ADJUST_PAYMENT_REDIS_LOCK_EXPIRE_TIME(20)s有效期，尝试3次
            lock.lock(lockKey, "", 3, ADJUST_PAYMENT_REDIS_LOCK_EXPIRE_TIME, 3000);
            isLockSuccess = true;

            AdjustRecord adjustRecord = adjustRecordMapper.selectByAdjustNo(adjustNo);
            if (Objects.isNull(adjustRecord)) {
                log.warn("根据adjustNo:{}未查询到调账单", adjustNo);
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "调账单号不合法");
            }

            // Only FAILED adjustments can be edited here; handleRefundTransWrongAccountEvent is
            // the code path that sets FAILED.
            if (PaymentStatusEnum.FAILED.getValue() != adjustRecord.getPaymentStatus()) {
                log.warn("调账单:{}退款状态不为退款失败", adjustNo);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "退款状态为退款失败的调账单才能编辑账号信息");
            }

            // isNeedModAccount is set to 1 by handleRefundTransWrongAccountEvent and cleared to 0
            // below, so each wrong-account failure allows one successful edit.
            if (NumberUtils.INTEGER_ZERO.equals(adjustRecord.getIsNeedModAccount())) {
                log.warn("调账单:{}不需要编辑账号信息", adjustNo);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "不能编辑该调账单账号信息");
            }

            // Returning to WAIT_PAYMENT lets a later audit-pass event move the adjustment to
            // ON_PAYMENT again, and lets a reject event refuse it, because both handlers accept
            // only WAIT_PAYMENT.
            adjustRecord.setPaymentStatus(PaymentStatusEnum.WAIT_PAYMENT.getValue());
            adjustRecord.setIsNeedModAccount(NumberUtils.INTEGER_ZERO);
            adjustRecord.setFailReason("");
            adjustRecord.setUpdateTime(new Date());
            adjustRecord.setUpdateBy(userInfo.getId());
            adjustRecord.setAccountName(req.getAccountName());
            adjustRecord.setAccountNo(req.getAccountNo());
            adjustRecord.setAccountName(req.getAccountName());
            adjustRecord.setAccountType(req.getAccountType());
            // A null bank name is stored as an empty string. The raw request value, possibly null,
            // is what goes to updateTransAccountInfo below.
            adjustRecord.setBankName(Optional.ofNullable(req.getBankName()).orElse(""));
            // This method is not @Transactional, so this update is already written if the transfer
            // update below throws.
            adjustRecordMapper.updateByPrimaryKey(adjustRecord);

            Order order = orderMapper.selectByPrimaryKey(adjustRecord.getOrderId());
            // The business refund number is the ADJUST_REFUND mark followed by the adjust number,
            // the same key confirmPayment used when it created the transfer, so the existing
            // transfer is the one updated.
            refundPaymentService.updateTransAccountInfo(corpId, null, req.getAccountName(), req.getAccountNo(),
                    RefundPaymentBusinessTypeEnum.ADJUST_REFUND.getMark() + adjustNo, req.getAccountType(),
                    adjustRecord.getBizUnitCode(), userInfo.getBizId(), order.getSignNodeId(), req.getBankName());
        } finally {
            if (isLockSuccess) {
                // There is no transaction here to wait for, so the lock is released as soon as the
                // work ends.
                lock.unlock(lockKey);
                log.info("adjustRefund modAccount unlock key:{} success", lockKey);
            }
        }
    }

    @Override
    public PayRecord pay(PayRequestReqDto req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("adjust pay params:{},operatorId:{}", req, userInfo.getId());
        req.validateParams();

        // 校验调账单号
        AdjustRecord adjustRecord = adjustRecordMapper.selectByAdjustNo(req.getId());
        if (adjustRecord == null) {
            log.info("根据调账单号:{}未查询到调账单", req.getId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }
        // These checks run before locking so invalid requests fail fast; queryAmount repeats them
        // under the lock.
        if (adjustRecord.getAdjustType() != AdjustTypeEnum.ADJUST_PAY.getValue()) {
            log.info("该调账单不为调账收款单,无需收款");
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该调账单不为调账收款单,无需收款");
        }
        if (adjustRecord.getPayStatus() == PayStatusEnum.PAID.getValue()) {
            log.info("该调账收款单已支付完，无需再收款");
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该调账收款单已支付完，无需再收款");
        }

        // 添加redis锁,锁的key为调账单编号
        String lockKey = profile + ADJUST_ADD_LOCK_PREFIX + adjustRecord.getAdjustNo();
        boolean isLockSuccess = false;
        try {
            // 获取到锁后是ADJUST_PAYMENT_REDIS_LOCK_EXPIRE_TIME(20)s有效期，尝试3次
            lock.lock(lockKey, "", 3, ADJUST_PAYMENT_REDIS_LOCK_EXPIRE_TIME, 3000);
            isLockSuccess = true;
            // 判断收款金额是否大于待收款金额
            AdjustQueryAmountRespDto respDto = queryAmount(req.getId());
            if (respDto.getWaitPayAmount() < req.getAmount()) {
                log.info("调账单:{}收款金额:{}大于待收金额:{}", req.getId(), req.getAmount(), respDto.getWaitPayAmount());
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "支付金额大于待收金额");
            }

            // The request is filled from the stored record, so callers only choose the amount.
            // totalAmount is the full adjust price, not what remains to pay.
            req.setBizOrderNum(adjustRecord.getAdjustNo());
            req.setBusinessType(PayRecordBusinessTypeEnum.ADJUST_PAY.getValue());
            req.setBusinessDataId(adjustRecord.getId());
            req.setProductId(adjustRecord.getRefundNo());
            req.setOrderId(adjustRecord.getOrderId());
            req.setSubject(adjustRecord.getOrderNo());
            req.setTotalAmount(adjustRecord.getAdjustPrice());
            req.setBizUnitCode(adjustRecord.getBizUnitCode());
            // The lock covers only creating the payment; later status changes from the payment
            // itself are handled elsewhere.
            return payService.pay(req);
        } finally {
            if (isLockSuccess) {
                lock.unlock(lockKey);
                log.info("adjust pay unlock key:{} success", lockKey);
            }
        }
    }

    @Override
    public AdjustQueryAmountRespDto queryAmount(String adjustNo) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("adjust pay adjustNo:{},operatorId:{}", adjustNo, userInfo.getId());
        // Rejects null, empty or whitespace-only numbers before any query runs.
        if (StringUtils.isBlank(adjustNo)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不能为空");
        }

        // 校验调账单号
        AdjustRecord adjustRecord = adjustRecordMapper.selectByAdjustNo(adjustNo);
        if (adjustRecord == null) {
            log.info("根据调账单号:{}未查询到调账单", adjustNo);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }
        if (adjustRecord.getAdjustType() != AdjustTypeEnum.ADJUST_PAY.getValue()) {
            log.info("该调账单不为调账收款单,无需收款");
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该调账单不为调账收款单,无需收款");
        }
        if (adjustRecord.getPayStatus() == PayStatusEnum.PAID.getValue()) {
            log.info("该调账收款单已支付完，无需再收款");
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该调账收款单已支付完，无需再收款");
        }

        // The student is loaded without a null check, so the response assumes every adjustment's
        // studentId exists.
        Student student = studentMapper.selectByPrimaryKey(adjustRecord.getStudentId());
        // Sums the amounts already paid on collection payments for this adjustment; the mapper
        // returns null when there are none, which becomes 0.
        Long totalPaidAmount = payRecordMapper.queryTotalPaidAmountByBusinessData(
                PayRecordBusinessTypeEnum.ADJUST_PAY.getValue(), adjustRecord.getId());
        if (totalPaidAmount == null) {
            totalPaidAmount = NumberUtils.LONG_ZERO;
        }
        // Example: price 500000 with 120000 paid leaves 380000 to pay. If payments exceed the
        // price, for example 520000 paid, the result is clamped to 0 instead of going negative.
        Long waitPayAmount = adjustRecord.getAdjustPrice() - totalPaidAmount;
        if (waitPayAmount < 0) {
            waitPayAmount = NumberUtils.LONG_ZERO;
        }

        AdjustQueryAmountRespDto respDto = new AdjustQueryAmountRespDto();
        respDto.setStudentName(student.getStudentName());
        respDto.setMobile(student.getMobile());
        respDto.setAdjustNo(adjustNo);
        respDto.setRefundNo(adjustRecord.getRefundNo());
        respDto.setOrderNo(adjustRecord.getOrderNo());
        respDto.setTotalAmount(adjustRecord.getAdjustPrice());
        respDto.setPaidAmount(totalPaidAmount);
        respDto.setWaitPayAmount(waitPayAmount);
        return respDto;
    }

    @Override
    public AdjustDetailRespDto detail(String adjustNo) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("adjust detail adjustNo:{}, operatorId:{}", adjustNo, userInfo.getId());

        AdjustRecord adjustRecord = adjustRecordMapper.selectByAdjustNo(adjustNo);
        if (adjustRecord == null) {
            log.info("根据调账单号:{}未查询到调账单", adjustNo);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }

        // 查询退款单详情
        StrIdDto strIdDto = new StrIdDto();
        strIdDto.setId(adjustRecord.getRefundNo());
        // The refund detail comes from orderRefundService, which applies its own checks to the
        // refund number stored on this adjustment.
        OrderRefundDetailRespDto orderRefundDetailRespDto = orderRefundService.detail(strIdDto);

        List<PayRecordDto> payRecordDtos = null;
        // Collection records exist only for ADJUST_PAY, so refund adjustments return a null
        // payRecordDtos.
        if (AdjustTypeEnum.ADJUST_PAY.getValue() == adjustRecord.getAdjustType()) {
            // 查询收款记录
            payRecordDtos = payService.getPayRecordDtos(userInfo.getCorpId(), adjustRecord.getId(),
                    PayRecordBusinessTypeEnum.ADJUST_PAY.getValue());
        }

        UserSimpleInfo userSimpleInfo = scrmUserService.getById(adjustRecord.getCreateBy());
        // 查询该调账收款单是否还有进行中的收款
        List<Long> payingAdjustIds = payRecordMapper.selectPayingBizIdsByIds(userInfo.getCorpId(),
                Collections.singletonList(adjustRecord.getId()), PayRecordBusinessTypeEnum.ADJUST_PAY.getValue());

        // 查询打款记录
        List<PaymentDetailRespDto> paymentDetailRespDtos = refundPaymentService.selectList(userInfo.getCorpId(),
                RefundPaymentBusinessTypeEnum.ADJUST_REFUND.getValue(), adjustRecord.getId());
        AdjustRecordRespDto adjustRecordRespDto = new AdjustRecordRespDto();
        adjustRecordRespDto.setAdjustNo(adjustNo);
        adjustRecordRespDto.setAdjustType(adjustRecord.getAdjustType());
        adjustRecordRespDto.setAdjustTypeDesc(AdjustTypeEnum.get(adjustRecord.getAdjustType()).getDesc());
        adjustRecordRespDto.setAdjustPrice(adjustRecord.getAdjustPrice());
        adjustRecordRespDto.setAdjustReason(adjustRecord.getAdjustReason());
        adjustRecordRespDto.setAttachmentUrls(adjustRecord.getAttachmentUrls());
        adjustRecordRespDto.setCreateTime(adjustRecord.getCreateTime());
        adjustRecordRespDto.setBankName(adjustRecord.getBankName());
        if (userSimpleInfo != null) {
            adjustRecordRespDto.setCreatorName(userSimpleInfo.getName());
        }
        if (CollectionUtils.isNotEmpty(payingAdjustIds) && payingAdjustIds.contains(adjustRecord.getId())) {
            adjustRecordRespDto.setPayStatus(PayStatusEnum.PAYING.getValue());
            adjustRecordRespDto.setPayStatusDesc(PayStatusEnum.PAYING.getDesc());
        } else {
            adjustRecordRespDto.setPayStatus(adjustRecord.getPayStatus());
            // A stored status with no matching enum gives an empty description instead of failing.
            adjustRecordRespDto.setPayStatusDesc(PayStatusEnum.get(adjustRecord.getPayStatus()) != null ?
                    PayStatusEnum.get(adjustRecord.getPayStatus()).getDesc() : "");
        }

        adjustRecordRespDto.setPayRecordDtos(payRecordDtos);
        adjustRecordRespDto.setApproveStatus(adjustRecord.getApproveStatus());
        adjustRecordRespDto.setApproveStatusDesc(ApproveStatusEnum.get(adjustRecord.getApproveStatus()) != null ?
                ApproveStatusEnum.get(adjustRecord.getApproveStatus()).getDesc() : "");
        adjustRecordRespDto.setPaymentStatus(adjustRecord.getPaymentStatus());
        adjustRecordRespDto.setPaymentStatusDesc(PaymentStatusEnum.get(adjustRecord.getPaymentStatus()) != null ?
                PaymentStatusEnum.get(adjustRecord.getPaymentStatus()).getDesc() : "");
        if (CollectionUtils.isNotEmpty(paymentDetailRespDtos)) {
            // 取最后一笔打款记录的打款成功时间
            adjustRecordRespDto.setCompletedPaymentTime(paymentDetailRespDtos.get(paymentDetailRespDtos.size() - 1).getRefundSuccessTime());
        }

        adjustRecordRespDto.setIsNeedModAccount(adjustRecord.getIsNeedModAccount());
        adjustRecordRespDto.setFailReason(adjustRecord.getFailReason());
        adjustRecordRespDto.setAccountType(adjustRecord.getAccountType());
        adjustRecordRespDto.setAccountTypeDesc(AccountTypeEnum.get(adjustRecord.getAccountType()) != null ?
                AccountTypeEnum.get(adjustRecord.getAccountType()).getDesc() : "");
        adjustRecordRespDto.setAccountNo(adjustRecord.getAccountNo());
        adjustRecordRespDto.setAccountName(adjustRecord.getAccountName());

        AdjustDetailRespDto adjustDetailRespDto = new AdjustDetailRespDto();
        adjustDetailRespDto.setOrderRefundDetailRespDto(orderRefundDetailRespDto);
        adjustDetailRespDto.setAdjustRecordRespDto(adjustRecordRespDto);

        return adjustDetailRespDto;
    }

    /**
     * 编辑调账单
     * 1、调账收款单只能编辑未支付且无进行中收款的单据
     * 2、调账退款单不能编辑审批中/已通过的单据，编辑后需要重新调起审批
     *
     * @param req
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void mod(AdjustModReqDto req) {
        // Edits run in one transaction: the record update and the new approval in applyEvent
        // succeed or roll back together.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("adjust mod params:{}, operatorId:{}", req, userInfo.getId());
        req.validateParams();

        // 校验角色权限
        if (!START_ROLES.contains(userInfo.getCurRole().getRoleName())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "【课程顾问（分校）】/【课程顾问（总部）】/营销主管 角色的用户才能编辑调账单");
        }

        // 校验调账单号
        AdjustRecord adjustRecord = adjustRecordMapper.selectByAdjustNo(req.getAdjustNo());
        if (adjustRecord == null) {
            log.info("根据调账单号:{}未查询到调账单", req.getAdjustNo());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }

        // 计算调账收款/退款金额的边界值
        OrderRefund orderRefund = orderRefundMapper.selectByRefundNo(adjustRecord.getRefundNo());
        AdjustAmountRspDto adjustAmountRspDto = getAdjustMaxPayAndRefundAmount(orderRefund, userInfo.getCorpId());

        // 校验金额
        if (AdjustTypeEnum.ADJUST_PAY.getValue() == adjustRecord.getAdjustType()) {
            // The message divides the stored amount by 10000 for display; for example, a maximum
            // of 1234500 is shown as 123.45. A failed check throws IllegalArgumentException.
            Preconditions.checkArgument(req.getAdjustPrice() <= adjustAmountRspDto.getMaxPayAmount(), "调账收款金额需小于等于" + adjustAmountRspDto.getMaxPayAmount() / 10000f);
        } else {
            Preconditions.checkArgument(req.getAdjustPrice() <= adjustAmountRspDto.getMaxRefundAmount(), "调账退款金额需小于等于" + adjustAmountRspDto.getMaxRefundAmount() / 10000f);
        }
        // Fields are changed on the in-memory record before the status checks below. Any failing
        // check throws before updateByPrimaryKey, so nothing is saved.
        adjustRecord.setAdjustPrice(req.getAdjustPrice());

        adjustRecord.setAdjustReason(req.getAdjustReason());
        adjustRecord.setAttachmentUrls(req.getAttachmentUrls());
        adjustRecord.setBankName(Optional.ofNullable(req.getBankName()).orElse(""));

        Student student = null;
        if (AdjustTypeEnum.ADJUST_PAY.getValue() == adjustRecord.getAdjustType()) {
            // 收款单
            if (PayStatusEnum.UN_PAY.getValue() != adjustRecord.getPayStatus()) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "只能编辑未支付的调账收款单");
            }
            // 存在进行中的收款记录则不能编辑
            boolean hasPayingRecord = payRecordMapper.hasPayingRecord(userInfo.getCorpId(),
                    adjustRecord.getId(), PayRecordBusinessTypeEnum.ADJUST_PAY.getValue());
            if (hasPayingRecord) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "存在进行中的收款单，不能编辑");
            }

        } else {
            // 退款单
            if (ApproveStatusEnum.IN_APPROVAL.getValue() == adjustRecord.getApproveStatus() || ApproveStatusEnum.PASSED.getValue() == adjustRecord.getApproveStatus()) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "不能编辑审批中/已通过的调账退款单");
            }
            // 判断退款单是否有进行中的调账单，有则不能编辑
            boolean isExistOngoingRecord = adjustRecordMapper.isExistOngoingRecord(adjustRecord.getRefundNo());
            Preconditions.checkArgument(!isExistOngoingRecord, "该调账单对应的退款单存在进行中的调账单,暂不能编辑");

            adjustRecord.setAccountType(req.getAccountType());
            adjustRecord.setAccountName(req.getAccountName());
            adjustRecord.setAccountNo(req.getAccountNo());
            // 重置审批状态为0，但是打款状态不动
            adjustRecord.setApproveStatus(NumberUtils.INTEGER_ZERO);

            // 查询学员信息
            student = studentMapper.selectByPrimaryKey(adjustRecord.getStudentId());
        }

        // Marks the adjustment as not completed again, so it stops counting toward the bounds from
        // selectCompletedRecordByRefundNo until it finishes again.
        adjustRecord.setIsCompleted(NumberUtils.INTEGER_ZERO);
        adjustRecord.setUpdateTime(new Date());
        adjustRecordMapper.updateByPrimaryKey(adjustRecord);

        if (AdjustTypeEnum.ADJUST_REFUND.getValue() == adjustRecord.getAdjustType()) {
            // 发起审批
            applyEvent(adjustRecord, userInfo, student);
        }
    }

    @Override
    public void del(String adjustNo) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("adjust del params:{}, operatorId:{}", adjustNo, userInfo.getId());
        if (StringUtils.isBlank(adjustNo)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "调账单号不能为空");
        }

        // 校验调账单号
        AdjustRecord adjustRecord = adjustRecordMapper.selectByAdjustNo(adjustNo);
        if (adjustRecord == null) {
            log.info("根据调账单号:{}未查询到调账单", adjustNo);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }

        // Uses the same state rules as mod: collection adjustments must be UN_PAY with no payment
        // in progress, and refund adjustments must not be in approval or passed.
        if (AdjustTypeEnum.ADJUST_PAY.getValue() == adjustRecord.getAdjustType()) {
            // 收款单
            if (PayStatusEnum.UN_PAY.getValue() != adjustRecord.getPayStatus()) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "只能删除未支付的调账收款单");
            }
            // 存在进行中的收款记录则不能删除
            boolean hasPayingRecord = payRecordMapper.hasPayingRecord(userInfo.getCorpId(),
                    adjustRecord.getId(), PayRecordBusinessTypeEnum.ADJUST_PAY.getValue());
            if (hasPayingRecord) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "存在进行中的收款单，不能删除");
            }
        } else {
            // 退款单
            if (ApproveStatusEnum.IN_APPROVAL.getValue() == adjustRecord.getApproveStatus() || ApproveStatusEnum.PASSED.getValue() == adjustRecord.getApproveStatus()) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "不能删除审批中/已通过的调账退款单");
            }
        }

        // 逻辑删除
        adjustRecordMapper.logicDelById(userInfo.getId(), adjustRecord.getId());
    }

    @Override
    public List<AdjustListRespDto> queryByOrderNo(String orderNo) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("adjust queryByOrderNo params:{}, operatorId:{}", orderNo, userInfo.getId());
        if (StringUtils.isBlank(orderNo)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "订单编号不能为空");
        }

        // Unlike the paged lists, these lookups go straight to the mapper by number without the
        // paging and user scope built in convert2ListCondition.
        List<AdjustRecord> adjustRecords = adjustRecordMapper.selectListByOrderNo(orderNo);
        if (CollectionUtils.isEmpty(adjustRecords)) {
            return Collections.emptyList();
        }
        return buildAdjustList(adjustRecords, userInfo.getBizId(), userInfo.getCorpId());
    }

    @Override
    public List<AdjustListRespDto> queryByOrderRefundNo(String orderRefundNo) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("adjust queryByOrderRefundNo params:{}, operatorId:{}", orderRefundNo, userInfo.getId());
        if (StringUtils.isBlank(orderRefundNo)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "订单退款单编号不能为空");
        }

        // An empty result returns an empty list before any student, creator or payment lookups
        // run.
        List<AdjustRecord> adjustRecords = adjustRecordMapper.selectListByOrderRefundNo(orderRefundNo);
        if (CollectionUtils.isEmpty(adjustRecords)) {
            return Collections.emptyList();
        }
        return buildAdjustList(adjustRecords, userInfo.getBizId(), userInfo.getCorpId());
    }

    @Override
    public void updateApproveStatus(String corpId, String approveNo, Integer approveStatus) {
        log.info("adjust updateApproveStatus corpId:{}, approveNo:{},approveStatus:{}", corpId, approveNo, approveStatus);
        // A missing number or status is logged and ignored instead of throwing, so a bad callback
        // does not fail.
        if (StringUtils.isBlank(approveNo) || approveStatus == null) {
            log.info("approveNo or approveStatus is null");
            return;
        }

        AdjustRecord adjustRecord = adjustRecordMapper.selectByApproveNo(approveNo);
        if (adjustRecord == null) {
            log.info("根据approveNo:{}未查询到记录", approveNo);
            return;
        }
        // 审批状态回退的事件忽略
        if (adjustRecord.getApproveStatus() > approveStatus) {
            log.info("refund approve status rollback spNO: {} from: {} to: {}", approveNo, adjustRecord.getApproveStatus(), approveStatus);
            return;
        }
        adjustRecord.setApproveStatus(approveStatus);
        Date curDate = new Date();
        // Every status other than IN_APPROVAL and PASSED ends the adjustment here. PASSED does
        // not, because a payout still follows and the payout handlers mark completion.
        if (ApproveStatusEnum.IN_APPROVAL.getValue() != approveStatus && ApproveStatusEnum.PASSED.getValue() != approveStatus) {
            // 审批完成
            adjustRecord.setIsCompleted(NumberUtils.INTEGER_ONE);
            adjustRecord.setCompletedTime(curDate);
        }

        if (ApproveStatusEnum.PASSED.getValue() == approveStatus) {
            log.info("调账单:{}审批通过准备发起打款操作", adjustRecord.getAdjustNo());
            // 审批通过则发起打款
            if (!NumberUtils.INTEGER_ZERO.equals(adjustRecord.getPaymentStatus())) {
                // 退款单打款状态不为初始值，已经发起过退款
                log.info("调账单:{}打款状态为:{}已发起过退款,放弃处理", adjustRecord.getAdjustNo(), adjustRecord.getPaymentStatus());
            } else {
                // 未发起过退款
                confirmPayment(corpId, adjustRecord);
                adjustRecord.setPaymentStatus(PaymentStatusEnum.WAIT_PAYMENT.getValue());
            }
        }

        // approveTime is set on every accepted update, including IN_APPROVAL, so it holds the time
        // of the latest status change rather than the final decision.
        adjustRecord.setApproveTime(curDate);
        adjustRecord.setUpdateTime(curDate);
        adjustRecordMapper.updateByPrimaryKey(adjustRecord);
    }

    @Override
    public void handlePayEvent(String adjustNo, ConsumerRecord consumerRecord, Acknowledgment ack, PayEvent payEvent) {
        log.info("adjustRefund handlePayEvent refundNo:{}, payEvent:{}", adjustNo, payEvent);
        PayEventType payEventType = PayEventType.getByType(payEvent.getEventType());
        String body = payEvent.getBody();
        // The default reason is the event type's description; the TransWrongAccount and reject
        // branches override it with text from the body when the body has one.
        String refuseReason = PayEventType.getByType(payEvent.getEventType()).getDesc();
        switch (payEventType) {
            case RefundAuditPass:
            case TransAuditPass:
                handleRefundAuditPassEvent(adjustNo);
                break;
            case TransWrongAccount:
                if (StringUtils.isNotBlank(body)) {
                    try {
                        // A body that does not parse is logged and the event still proceeds with
                        // the default reason, so the status change is not lost.
                        TransWrongAccountDto transWrongAccountDto = JacksonUtil.str2Obj(body, TransWrongAccountDto.class);
                        if (StringUtils.isNotBlank(transWrongAccountDto.getTransChannelResult().getThirdPartMsg())) {
                            refuseReason = transWrongAccountDto.getTransChannelResult().getThirdPartMsg();
                        }
                    } catch (Exception ex) {
                        log.error("body:{}转换成TransWrongAccountDto发生异常:", body, ex);
                    }
                }
                handleRefundTransWrongAccountEvent(adjustNo, refuseReason);
                break;
            case RefundAuditReject:
            case TransAuditReject:
                // Loaded before parsing so the reminder can address the creator; a null record is
                // tolerated later because refusePayment returns early on null.
                AdjustRecord adjustRecord = adjustRecordMapper.selectByAdjustNo(adjustNo);
                if (StringUtils.isNotBlank(body)) {
                    try {
                        ApproveResult approveResult = JacksonUtil.str2Obj(body, ApproveResult.class);
                        if (StringUtils.isNotBlank(approveResult.getRemark())) {
                            refuseReason = approveResult.getRemark();
                        }
                        // 发送企微提醒
                        BizSimpleDto bizSimpleDto = scrmBizService.getById(adjustRecord.getBizId());
                        String target = scrmUserService.getWeworkUserIdByUserId(adjustRecord.getCreateBy());
                        scrmRemindService.sendMsg(bizSimpleDto.getCorpId(), target, MessageFormat.format(REFUND_FAILED_REMIND_STR[0], adjustNo, refuseReason));
                    } catch (Exception ex) {
                        log.error("body:{}转换成ApproveResult发生异常:", body, ex);
                    }

                }
                // Runs whether or not the body parsed or the reminder was sent.
                refusePayment(adjustRecord, refuseReason);
                break;
            case RefundMarkDeal:
            case TransMarkDeal:
                // 标记已打款
                handleMarkRefundSuccessEvent(adjustNo, payEvent);
                break;
            default:
                break;
        }
    }

    /**
     * 校验退款单的合法性
     *
     * @param corpId
     * @param refundNo
     * @return
     */
    private OrderRefund checkAndGetOrderRefund(String corpId, String refundNo) {
        // 根据退款单号查询记录
        OrderRefund orderRefund = orderRefundMapper.selectByCorpIdAndRefundNo(corpId, refundNo);
        // Preconditions failures throw IllegalArgumentException carrying these messages; they are
        // checked in order, so a missing refund is reported before any status problem.
        Preconditions.checkArgument(orderRefund != null, "退款单号不合法");
        Preconditions.checkArgument(Objects.equals(orderRefund.getIsDeleted(), NumberUtils.INTEGER_ZERO), "调账单关联的退款单已删除");
        // Adjustments are allowed only once the original refund's payout status is
        // COMPLETED_PAYMENT.
        Preconditions.checkArgument(Objects.equals(PaymentStatusEnum.COMPLETED_PAYMENT.getValue(), orderRefund.getPaymentStatus()), "调账单关联的退款单还未打款完成");

        // 判断是否有进行中的调账单
        boolean isExistOngoingRecord = adjustRecordMapper.isExistOngoingRecord(refundNo);
        Preconditions.checkArgument(!isExistOngoingRecord, "该退款单存在进行中的调账单");

        return orderRefund;
    }

    /**
     * 计算退款单可调账的收款和退款金额的边界值
     *
     * @param orderRefund
     * @param corpId
     * @return
     */
    private AdjustAmountRspDto getAdjustMaxPayAndRefundAmount(OrderRefund orderRefund, String corpId) {
        // 计算该退款单已调账的收款和退款金额
        Long adjustPaidAmount = NumberUtils.LONG_ZERO;
        Long adjustRefundAmount = NumberUtils.LONG_ZERO;
        // Only records returned by selectCompletedRecordByRefundNo count. Collection adjustments
        // count in full; refund adjustments count only once their payout is COMPLETED_PAYMENT.
        List<AdjustRecord> adjustRecords = adjustRecordMapper.selectCompletedRecordByRefundNo(orderRefund.getRefundNo());
        if (CollectionUtils.isNotEmpty(adjustRecords)) {
            adjustPaidAmount = adjustRecords.stream().filter(ar -> AdjustTypeEnum.ADJUST_PAY.getValue() == ar.getAdjustType())
                    .mapToLong(AdjustRecord::getAdjustPrice).sum();
            adjustRefundAmount = adjustRecords.stream().filter(ar -> AdjustTypeEnum.ADJUST_REFUND.getValue() == ar.getAdjustType()
                            && PaymentStatusEnum.COMPLETED_PAYMENT.getValue() == ar.getPaymentStatus())
                    .mapToLong(AdjustRecord::getAdjustPrice).sum();
        }
        log.info("退款单:{} 已调账收款金额:{},已调账退款金额:{}", orderRefund.getRefundNo(), adjustPaidAmount, adjustRefundAmount);

        // 计可调收款账的边界值，即退款单金额 + 调账退款已打款金额 - 调账收款已打款收款金额
        Long maxAdjustPayAmount = orderRefund.getRefundAmount() + adjustRefundAmount - adjustPaidAmount;
        if (maxAdjustPayAmount < NumberUtils.LONG_ZERO) {
            maxAdjustPayAmount = NumberUtils.LONG_ZERO;
        }

        // 计算可调退款金额的边界值，即退款单所扣金额 + 调账收款已打款金额 - 调账退款已打款金额
        // 查询订单
        Order order = orderMapper.selectByCode(corpId, orderRefund.getOrderNo());
        // 该退款单所扣金额
        long deductAmount = order.getPaidAmount() - order.getPriceSpreadAmount() - orderRefund.getRefundAmount();
        // 针对结转类退款，需要扣除结转金额
        if (RefundTransferEnum.TRANSFER_COURSE.getValue() == orderRefund.getRefundTransfer()) {
            // For a course transfer, the carried amount comes from the order whose origin is this
            // refund's order; if there is no such order, nothing is subtracted.
            Order transferOrder = orderMapper.selectByOriginOrderNo(corpId, orderRefund.getOrderNo());
            if (transferOrder != null) {
                deductAmount -= transferOrder.getCarriedAmount();
            }
        } else if (RefundTransferEnum.TRANSFER_DISCOUNT.getValue() == orderRefund.getRefundTransfer()) {
            OrderForDiscount orderForDiscount = orderForDiscountMapper.selectByPrimaryKey(orderRefund.getOrderForDiscountId());
            if (orderForDiscount != null) {
                deductAmount -= orderForDiscount.getCarriedAmount();
            }
        } else if (RefundTransferEnum.TRANSFER_2_OLD_ORDER.getValue() == orderRefund.getRefundTransfer()) {
            // For a transfer to older orders, the carried amounts of all linked rows are summed;
            // for example, 150000 and 50000 subtract 200000 in total.
            List<RefundToHistoryOrder> refundToHistoryOrderList = refundToHistoryOrderMapper.selectByOrderRefundId(orderRefund.getId());
            if (CollectionUtils.isNotEmpty(refundToHistoryOrderList)) {
                deductAmount -= refundToHistoryOrderList.stream().mapToLong(RefundToHistoryOrder::getCarriedAmount).sum();
            }
        }
        if (deductAmount < 0) {
            deductAmount = NumberUtils.LONG_ZERO;
        }

        // Continuing the example: deduct 500000 after a 200000 carry, plus 100000 collected, minus
        // 50000 refunded, gives 550000. A negative result is clamped to 0.
        Long maxAdjustRefundAmount = deductAmount + adjustPaidAmount - adjustRefundAmount;
        if (maxAdjustRefundAmount < NumberUtils.LONG_ZERO) {
            maxAdjustRefundAmount = NumberUtils.LONG_ZERO;
        }

        AdjustAmountRspDto adjustAmountRspDto = new AdjustAmountRspDto();
        adjustAmountRspDto.setRefundNo(orderRefund.getRefundNo());
        adjustAmountRspDto.setMaxPayAmount(maxAdjustPayAmount);
        adjustAmountRspDto.setMaxRefundAmount(maxAdjustRefundAmount);
        return adjustAmountRspDto;
    }

    /**
     * 新增调账单，调账退款单还需调用OA发起审批
     *
     * @param req
     * @param userInfo
     */
    private AdjustAddRespDto addRefundAdjust(AdjustAddReqDto req, CurrentUserInfo userInfo) {
        // 查询退款单，判断合法性
        OrderRefund orderRefund = checkAndGetOrderRefund(userInfo.getCorpId(), req.getRefundNo());

        // 查询订单
        Order order = orderMapper.selectById(orderRefund.getCorpId(), orderRefund.getOrderId());
        Preconditions.checkArgument(order != null, "该退款单对应的订单不存在");

        AdjustAmountRspDto adjustAmountRspDto = getAdjustMaxPayAndRefundAmount(orderRefund, userInfo.getCorpId());

        // 校验金额
        if (AdjustTypeEnum.ADJUST_PAY.getValue() == req.getAdjustType()) {
            Preconditions.checkArgument(req.getAdjustPrice() <= adjustAmountRspDto.getMaxPayAmount(), "调账收款金额需小于等于" + adjustAmountRspDto.getMaxPayAmount() / 10000f);
        } else {
            // Uses the same display formatting as mod; for example, a maximum of 550000 appears as
            // 55.0.
            Preconditions.checkArgument(req.getAdjustPrice() <= adjustAmountRspDto.getMaxRefundAmount(), "调账退款金额需小于等于" + adjustAmountRspDto.getMaxRefundAmount() / 10000f);
        }

        // 新建调账单
        AdjustRecord adjustRecord = saveAndGetAdjustRecord(req, orderRefund, order, userInfo);

        if (AdjustTypeEnum.ADJUST_REFUND.getValue() == req.getAdjustType()) {
            // 查询学员信息
            Student student = studentMapper.selectByPrimaryKey(order.getStudentId());
            // 发起审批
            applyEvent(adjustRecord, userInfo, student);
        }

        AdjustAddRespDto adjustAddRespDto = new AdjustAddRespDto();
        adjustAddRespDto.setAdjustNo(adjustRecord.getAdjustNo());
        return adjustAddRespDto;
    }

    /**
     * 新建调账单
     *
     * @param req
     * @param userInfo
     * @param orderRefund
     * @param order
     */
    private AdjustRecord saveAndGetAdjustRecord(AdjustAddReqDto req, OrderRefund orderRefund, Order order, CurrentUserInfo userInfo) {
        AdjustRecord adjustRecord = new AdjustRecord();
        adjustRecord.setBizId(userInfo.getBizId());
        // The adjust number comes from idGen and serves as the public key for every later lookup,
        // lock and transfer number.
        adjustRecord.setAdjustNo(idGen.getNum());
        adjustRecord.setOrderRefundId(orderRefund.getId());
        adjustRecord.setRefundNo(orderRefund.getRefundNo());
        adjustRecord.setOrderId(order.getId());
        adjustRecord.setOrderNo(order.getOrderNo());
        adjustRecord.setBizUnitCode(orderRefund.getBizUnitCode());

        // 设置调账金额、调账原因、调账金额附件
        adjustRecord.setAdjustType(req.getAdjustType());
        adjustRecord.setAdjustPrice(req.getAdjustPrice());
        adjustRecord.setStudentId(order.getStudentId());
        adjustRecord.setAdjustReason(req.getAdjustReason());
        adjustRecord.setAttachmentUrls(req.getAttachmentUrls());
        // 收款状态
        adjustRecord.setPayStatus(PayStatusEnum.UN_PAY.getValue());
        adjustRecord.setBankName(Optional.ofNullable(req.getBankName()).orElse(""));
        // Account fields default to 0 or empty strings for collection adjustments. approveNo stays
        // empty until applyEvent stores the sp number.
        adjustRecord.setAccountType(NumberUtils.INTEGER_ZERO);
        adjustRecord.setAccountName("");
        adjustRecord.setAccountNo("");
        adjustRecord.setApproveNo("");
        if (AdjustTypeEnum.ADJUST_REFUND.getValue() == req.getAdjustType()) {
            // 设置打款账号类型、打款账号名、打款账号
            adjustRecord.setAccountType(req.getAccountType());
            adjustRecord.setAccountName(req.getAccountName());
            adjustRecord.setAccountNo(req.getAccountNo());
            adjustRecord.setPayStatus(NumberUtils.INTEGER_ZERO);
        }

        adjustRecord.setApproveStatus(NumberUtils.INTEGER_ZERO);
        // 0 is the initial payout status that updateApproveStatus requires before it submits a
        // transfer.
        adjustRecord.setPaymentStatus(NumberUtils.INTEGER_ZERO);
        adjustRecord.setRefuseReason("");
        adjustRecord.setIsNeedModAccount(NumberUtils.INTEGER_ZERO);
        adjustRecord.setIsCompleted(NumberUtils.INTEGER_ZERO);
        adjustRecord.setFailReason("");
        adjustRecord.setCreateBy(userInfo.getId());
        adjustRecord.setUpdateBy(userInfo.getId());
        adjustRecord.setCreateTime(new Date());
        adjustRecord.setUpdateTime(new Date());
        // isCompleted starts at 0 and is set to 1 only by the approval or payout handlers.
        adjustRecord.setIsDeleted(NumberUtils.INTEGER_ZERO);
        adjustRecordMapper.insert(adjustRecord);
        return adjustRecord;
    }

    /**
     * 调起审批
     *
     * @param adjustRecord
     * @param userInfo
     * @param student
     */
    private void applyEvent(AdjustRecord adjustRecord, CurrentUserInfo userInfo, Student student) {
        // 调起审批
        // 1、校验当前审批人为企微成员
        String weworkUserId = userInfo.getWeworkUserId();
        // The creator's wework user id is both the approval's creator and its only notified user,
        // so it must be present.
        if (StringUtils.isBlank(weworkUserId)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户不是企微成员，暂不能发起退款审批流程");
        }

        // 2、查询对应审批流程模版
        FlowTemplateDetail templateDetail = flowTemplateDetailMapper.getByCorpIdAndTemplateType(userInfo.getCorpId(),
                FlowTemplateTypeEnum.ADJUST_REFUND.getValue());
        // The template is configured per corp; its templateInfo JSON is parsed below to list the
        // form controls.
        if (Objects.isNull(templateDetail) || StringUtils.isBlank(templateDetail.getTemplateInfo())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未配置调账退款审批模板，暂不能发起调账退款审批流程");
        }

        // 3、判断当前用户所处的审批流程节点
        // 第一节点:分校招生主管、分校校长，第二节点:【课程顾问（内勤岗）】、第三节点:【总部财务】
        Set<String> firstApprover = Sets.newHashSet();
        Set<String> secondApprover = Sets.newHashSet();
        Set<String> thirdApprover = Sets.newHashSet();
        // Head-office approvers are looked up by role name for the whole corp, while branch
        // approvers are looked up for this user only.
        Map<String, List<String>> headWeworkUserIds = scrmUserService.getWeworkUserIdsByRoleName(userInfo.getCorpId(),
                Sets.newHashSet("课程顾问（内勤岗）", "总部财务"));
        // Starts at 1 and becomes 0 only for a branch course adviser. The same value chooses
        // whether the first node is added and fills the numeric form field.
        int isBranchSchoolCourseAdviser = NumberUtils.INTEGER_ONE;
        if ("课程顾问（分校）".equals(userInfo.getCurRole().getRoleName())) {
            // 当前用户为分校课程顾问则需要第一节点审批人
            Map<String, List<String>> branchSchoolWeworkUserIds = scrmUserService.getRoleNameWeworkUserIdsByUserIdAndRoleNames(
                    userInfo.getCorpId(), userInfo.getId(), Sets.newHashSet("招生主管", "分校校长"));
            // A branch adviser must have at least one approver in either branch role; an empty
            // result stops the submission.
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

        // Both head-office roles must return users. These checks run before the try, so their
        // BusinessException reaches the caller unchanged.
        if (MapUtils.isEmpty(headWeworkUserIds) || !headWeworkUserIds.containsKey("课程顾问（内勤岗）")) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未查询到【课程顾问（内勤岗）】角色的用户");
        }
        secondApprover.addAll(headWeworkUserIds.get("课程顾问（内勤岗）"));

        if (MapUtils.isEmpty(headWeworkUserIds) || !headWeworkUserIds.containsKey("总部财务")) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未查询到【总部财务】角色的用户");
        }
        thirdApprover.addAll(headWeworkUserIds.get("总部财务"));

        // Any failure while building or sending the request is rethrown as a BusinessException. A
        // BusinessException keeps its own message; anything else gets the generic retry message.
        try {
            // 调起审批
            TemplateDetailResp templateDetailResp = JacksonUtil.str2Obj(templateDetail.getTemplateInfo(), TemplateDetailResp.class);
            List<Control> controls = templateDetailResp.getTemplateContent().getControls();

            // 上传附件
            String attachmentUrls = adjustRecord.getAttachmentUrls();
            String token = approveTokenService.getAccessToken(userInfo.getCorpId());
            List<String> mediaIds = new ArrayList<>();
            if (StringUtils.isNotBlank(attachmentUrls)) {
                // attachmentUrls holds a bracketed list of quoted strings. The outer brackets and
                // each item's quotes are removed, so ["u1","u2"] yields u1 and u2, and each one is
                // uploaded in order.
                String[] attachments = attachmentUrls.substring(1, attachmentUrls.length() - 1).split(",");
                for (String url : attachments) {
                    mediaIds.add(getMediaId(token, url.substring(1, url.length() - 1), "file"));
                }
            }

            ApplyEventReq applyEventReq = new ApplyEventReq();
            applyEventReq.setTemplateId(templateDetail.getTemplateId());
            applyEventReq.setCreatorUserId(weworkUserId);
            // Template approvers are switched off, so only the nodes built here are used: first
            // the branch node when required, then the two head-office nodes.
            applyEventReq.setUseTemplateApprover(NumberUtils.INTEGER_ZERO);
            List<NodeApprover> nodeApprovers = Lists.newArrayList();
            applyEventReq.setNodeApprover(nodeApprovers);
            if (isBranchSchoolCourseAdviser == NumberUtils.INTEGER_ZERO.intValue()) {
                // 分校课程顾问发起审批需设置一级审批人
                NodeApprover nodeApprover = new NodeApprover();
                nodeApprover.setAttr(NumberUtils.INTEGER_ONE);
                nodeApprover.setUserId(firstApprover);
                nodeApprovers.add(nodeApprover);
            }
            // 设置二级审批人
            NodeApprover nodeApprover = new NodeApprover();
            nodeApprover.setAttr(NumberUtils.INTEGER_ONE);
            nodeApprover.setUserId(secondApprover);
            nodeApprovers.add(nodeApprover);
            // 设置三级审批人
            nodeApprover = new NodeApprover();
            nodeApprover.setAttr(NumberUtils.INTEGER_ONE);
            nodeApprover.setUserId(thirdApprover);
            nodeApprovers.add(nodeApprover);

            ApplyData applyData = new ApplyData();
            List<Content> contents = Lists.newArrayList();
            List<SummaryReq> summaryReqList = Lists.newArrayList();
            applyEventReq.setSummaryList(summaryReqList);
            // Each template control produces one Content of type Text by default, with the value
            // chosen by the first title's text. Controls whose titles are not matched are sent
            // with an empty value.
            for (Control control : controls) {
                Content content = new Content();
                contents.add(content);

                String id = control.getProperty().getId();
                content.setId(id);
                content.setControl("Text");
                cn.mirevo.wework.sdk.entity.oa.Value value = new cn.mirevo.wework.sdk.entity.oa.Value();
                String textName = ((TextLang) control.getProperty().getTitle().get(0)).getText();
                switch (textName) {
                    case "学员姓名":
                        value.setText(student.getStudentName());
                        // 摘要设置学员姓名
                        SummaryReq summaryReq = new SummaryReq();
                        summaryReqList.add(summaryReq);
                        List<SummaryInfoReq> infoReqs = Lists.newArrayList();
                        summaryReq.setSummaryInfo(infoReqs);
                        SummaryInfoReq summaryInfoReq = new SummaryInfoReq();
                        infoReqs.add(summaryInfoReq);
                        summaryInfoReq.setText("学员姓名：" + student.getStudentName());
                        summaryInfoReq.setLang("zh_CN");
                        break;
                    case "非分校课程顾问":
                        content.setControl("Number");
                        value.setNewNumber(String.valueOf(isBranchSchoolCourseAdviser));
                        break;
                    case "手机号":
                        value.setText(student.getMobile());
                        break;
                    case "调账退款金额":
                        // The stored amount is divided by 10000 and shown with two decimals; for
                        // example, 1234500 becomes 123.45.
                        value.setText(BigDecimal.valueOf(adjustRecord.getAdjustPrice() / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).toString());
                        break;
                    case "调账退款原因":
                        value.setText(adjustRecord.getAdjustReason());
                        summaryReq = new SummaryReq();
                        summaryReqList.add(summaryReq);
                        infoReqs = Lists.newArrayList();
                        summaryReq.setSummaryInfo(infoReqs);
                        summaryInfoReq = new SummaryInfoReq();
                        infoReqs.add(summaryInfoReq);
                        summaryInfoReq.setText("调账退款原因：" + adjustRecord.getAdjustReason());
                        summaryInfoReq.setLang("zh_CN");
                        break;
                    case "附件":
                        content.setControl("File");
                        List<ApproveFile> files = new ArrayList<>();
                        // Files use the media ids uploaded earlier; with no attachments the list
                        // is empty.
                        for (String mediaId : mediaIds) {
                            ApproveFile approveFile = new ApproveFile();
                            approveFile.setFileId(mediaId);
                            files.add(approveFile);
                        }
                        value.setFiles(files);
                        break;
                    case "账号姓名":
                        value.setText(adjustRecord.getAccountName());
                        break;
                    case "收款账号":
                        value.setText(adjustRecord.getAccountNo());
                        break;
                    case "退款单编号":
                        value.setText(adjustRecord.getRefundNo());
                        break;
                    case "订单编号":
                        value.setText(adjustRecord.getOrderNo());
                        break;
                    case "调账单编号":
                        value.setText(adjustRecord.getAdjustNo());
                        // 摘要设置调账单编号
                        summaryReq = new SummaryReq();
                        summaryReqList.add(summaryReq);
                        infoReqs = Lists.newArrayList();
                        summaryReq.setSummaryInfo(infoReqs);
                        summaryInfoReq = new SummaryInfoReq();
                        infoReqs.add(summaryInfoReq);
                        summaryInfoReq.setText("调账单编号：" + adjustRecord.getAdjustNo());
                        summaryInfoReq.setLang("zh_CN");
                        break;
                    default:
                        break;
                }
                content.setValue(value);
            }
            applyData.setContents(contents);
            applyEventReq.setApplyData(applyData);
            applyEventReq.setNotifyType(1);
            applyEventReq.setNotifyer(Lists.newArrayList(weworkUserId));
            log.info("applyEventReq:{}", applyEventReq);
            ApplyEventResp applyEventResp = oaApi.applyEvent(token, applyEventReq);
            // 设置审批单号，变更审批状态
            adjustRecord.setApproveNo(applyEventResp.getSpNo());
            adjustRecord.setApproveStatus(ApproveStatusEnum.IN_APPROVAL.getValue());
            adjustRecord.setUpdateTime(new Date());
            adjustRecordMapper.updateByPrimaryKey(adjustRecord);
        } catch (Exception e) {
            log.error("解析调账退款模板详情:{}异常", templateDetail.getTemplateInfo(), e);
            String tipMsg = "发起调账退款审批申请失败,请稍后重试";
            if (e instanceof BusinessException) {
                tipMsg = e.getMessage();
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
        }
    }

    /**
     * Downloads the URL to a local file and uploads it as material, returning the media id. Any
     * failure becomes a BusinessException whose message applyEvent passes on to the caller.
     */
    private String getMediaId(String token, String url, String type) {
        log.info("getMediaId, url:{}, type:{}", url, type);
        try {
            // 转换File
            File file = DownloadUtils.loadFile(url, null);
            // 上传附件获得mediaId
            UploadMaterialResult resp = mediaApi.uploadMaterial(token, type, file);
            return resp.getMediaId();
        } catch (Exception ex) {
            log.error("上传素材到企微发生异常:", ex);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "上传素材到企微失败");
        }
    }

    /**
     * 请求参数转查询参数
     *
     * @param req
     * @return
     */
    private AdjustListQueryCondition convert2ListCondition(AdjustListReqDto req, CurrentUserInfo userInfo, Integer adjustType) {
        // Results are limited to the users the operator manages and to the operator's business
        // unit codes.
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        Set<String> bizUnitCodes = userBizUnitService.getBizUnitCodesByBizIdAndUserId(userInfo.getBizId(), userInfo.getId());

        AdjustListQueryCondition queryCondition = new AdjustListQueryCondition();
        queryCondition.setBizId(userInfo.getBizId());
        queryCondition.setAdjustType(adjustType);
        queryCondition.setManageUserIds(manageUserIds);
        queryCondition.setBizUnitCodes(bizUnitCodes);

        queryCondition.setAdjustNo(req.getAdjustNo());
        queryCondition.setOrderRefundNo(req.getOrderRefundNo());
        queryCondition.setOrderNo(req.getOrderNo());
        queryCondition.setStudentQuery(req.getStudentQuery());
        queryCondition.setCreateTimeBegin(req.getCreateTimeBegin());
        queryCondition.setCreateTimeEnd(req.getCreateTimeEnd());
        queryCondition.setPayStatus(req.getPayStatus());
        queryCondition.setApproveStatus(req.getApproveStatus());
        queryCondition.setPaymentStatus(req.getPaymentStatus());

        PageDto pageDto = req.getPageDto();
        if (Objects.isNull(pageDto)) {
            pageDto = new PageDto();
        }
        // Builds a MySQL-style offset: pageNum 3 and pageSize 20 give " limit 40, 20". A missing
        // PageDto falls back to the defaults of a new PageDto.
        int pageSize = pageDto.getPageSize();
        int pageNum = pageDto.getPageNum();
        String limitSql = " limit " + (pageNum - 1) * pageSize + ", " + pageSize;
        queryCondition.setLimitSql(limitSql);

        return queryCondition;
    }


    /**
     * 构建调账列表
     *
     * @param adjustRecords
     * @return
     */
    private List<AdjustListRespDto> buildAdjustList(List<AdjustRecord> adjustRecords, Long bizId, String corpId) {
        // Ids are gathered first so students, creator names and in-progress payments are each
        // fetched with one call for the whole page, not one per row.
        List<Long> adjustIds = Lists.newArrayList();
        List<Long> studentIds = Lists.newArrayList();
        List<Long> creatorIds = Lists.newArrayList();
        for (AdjustRecord adjustRecord : adjustRecords) {
            adjustIds.add(adjustRecord.getId());
            studentIds.add(adjustRecord.getStudentId());
            creatorIds.add(adjustRecord.getCreateBy());
        }

        // 查询学员信息
        List<Student> students = studentMapper.selectByIds(studentIds);
        // Keyed by student id so each row can look up its student; rows whose student is missing
        // get no name or mobile.
        Map<Long, Student> studentId2StudentMap = students.stream().collect(Collectors.toMap(Student::getId, Functions.identity()));

        // 查询调账单创建人
        Map<Long, String> creatorId2NameMap = scrmUserService.getNameByIds(creatorIds);

        // 查询该调账收款单是否还有进行中的收款
        List<Long> payingAdjustIds = payRecordMapper.selectPayingBizIdsByIds(corpId, adjustIds,
                PayRecordBusinessTypeEnum.ADJUST_PAY.getValue());

        // 是否需要脱敏手机号
        boolean isNeedMaskMobile = commonService.isNeedMaskMobile(bizId);

        List<AdjustListRespDto> respDtos = Lists.newArrayList();
        for (AdjustRecord adjustRecord : adjustRecords) {
            AdjustListRespDto respDto = new AdjustListRespDto();
            respDtos.add(respDto);
            respDto.setAdjustNo(adjustRecord.getAdjustNo());
            respDto.setOrderRefundNo(adjustRecord.getRefundNo());
            respDto.setOrderNo(adjustRecord.getOrderNo());
            respDto.setAdjustType(adjustRecord.getAdjustType());
            respDto.setAdjustTypeDesc(AdjustTypeEnum.get(adjustRecord.getAdjustType()).getDesc());
            respDto.setBankName(adjustRecord.getBankName());
            if (studentId2StudentMap.containsKey(adjustRecord.getStudentId())) {
                respDto.setStudentName(studentId2StudentMap.get(adjustRecord.getStudentId()).getStudentName());
                respDto.setStudentMobile(studentId2StudentMap.get(adjustRecord.getStudentId()).getMobile());
                // Masking is decided once per business from bizId and applied to every row.
                if (isNeedMaskMobile) {
                    // 需要脱敏学员手机号
                    respDto.setStudentMobile(BaseUtils.maskMobile(respDto.getStudentMobile()));
                }
            }
            respDto.setAdjustPrice(adjustRecord.getAdjustPrice());
            respDto.setAdjustReason(adjustRecord.getAdjustReason());
            respDto.setCreateTime(adjustRecord.getCreateTime());

            // 获取创建人信息
            if (creatorId2NameMap != null && creatorId2NameMap.containsKey(adjustRecord.getCreateBy())) {
                respDto.setCreatorName(creatorId2NameMap.get(adjustRecord.getCreateBy()));
            }

            if (CollectionUtils.isNotEmpty(payingAdjustIds) && payingAdjustIds.contains(adjustRecord.getId())) {
                respDto.setPayStatus(PayStatusEnum.PAYING.getValue());
                respDto.setPayStatusDesc(PayStatusEnum.PAYING.getDesc());
            } else {
                respDto.setPayStatus(adjustRecord.getPayStatus());
                respDto.setPayStatusDesc(PayStatusEnum.get(adjustRecord.getPayStatus()) != null ?
                        PayStatusEnum.get(adjustRecord.getPayStatus()).getDesc() : "");
            }

            respDto.setApproveStatus(adjustRecord.getApproveStatus());
            respDto.setApproveStatusDesc(ApproveStatusEnum.get(adjustRecord.getApproveStatus()) != null ?
                    ApproveStatusEnum.get(adjustRecord.getApproveStatus()).getDesc() : "");
            respDto.setPaymentStatus(adjustRecord.getPaymentStatus());
            respDto.setPaymentStatusDesc(PaymentStatusEnum.get(adjustRecord.getPaymentStatus()) != null ?
                    PaymentStatusEnum.get(adjustRecord.getPaymentStatus()).getDesc() : "");

            respDto.setIsNeedModAccount(adjustRecord.getIsNeedModAccount());
            respDto.setFailReason(adjustRecord.getFailReason());
            respDto.setAccountType(adjustRecord.getAccountType());
            respDto.setAccountTypeDesc(AccountTypeEnum.get(adjustRecord.getAccountType()) != null ?
                    AccountTypeEnum.get(adjustRecord.getAccountType()).getDesc() : "");
            respDto.setAccountNo(adjustRecord.getAccountNo());
            respDto.setAccountName(adjustRecord.getAccountName());
        }
        return respDtos;
    }

    /**
     * 一键打款
     *
     * @param corpId
     * @param adjustRecord
     */
    private void confirmPayment(String corpId, AdjustRecord adjustRecord) {
        RefundOrTransDto refundOrTransDto = new RefundOrTransDto();
        refundOrTransDto.setBizId(adjustRecord.getBizId());
        refundOrTransDto.setCorpId(corpId);
        // The user id is LONG_MINUS_ONE, the same value handleMarkRefundSuccessEvent writes as
        // createBy.
        refundOrTransDto.setUserId(NumberUtils.LONG_MINUS_ONE);
        refundOrTransDto.setBusinessType(RefundPaymentBusinessTypeEnum.ADJUST_REFUND.getValue());
        refundOrTransDto.setBusinessDataId(adjustRecord.getId());
        // The transfer's business number is the ADJUST_REFUND mark plus the adjust number.
        // modAccount rebuilds the same string to update this transfer's account.
        refundOrTransDto.setBizRefundNo(RefundPaymentBusinessTypeEnum.ADJUST_REFUND.getMark() + adjustRecord.getAdjustNo());

        refundOrTransDto.setOrderNo(adjustRecord.getOrderNo());
        // The full adjust price is transferred in one request, with the account details saved at
        // creation or in the latest edit.
        refundOrTransDto.setRefundAmount(adjustRecord.getAdjustPrice());
        refundOrTransDto.setRefundReason(adjustRecord.getAdjustReason());

        refundOrTransDto.setAccountType(adjustRecord.getAccountType());
        refundOrTransDto.setRecAccNo(adjustRecord.getAccountNo());
        refundOrTransDto.setRecAccName(adjustRecord.getAccountName());
        refundOrTransDto.setBankName(adjustRecord.getBankName());

        // The business unit code from the record is passed along with the transfer request.
        refundPaymentService.trans(refundOrTransDto, adjustRecord.getBizUnitCode());
    }

    /**
     * 处理退款审核通过事件，变更打款状态为：【打款中】
     *
     * @param adjustNo
     */
    private void handleRefundAuditPassEvent(String adjustNo) {
        log.info("handleRefundAuditPassEvent,adjustNo:{}", adjustNo);
        AdjustRecord adjustRecord = adjustRecordMapper.selectByAdjustNo(adjustNo);
        if (Objects.isNull(adjustRecord)) {
            log.warn("根据adjustNo:{}未查询到记录", adjustNo);
            return;
        }

        Integer paymentStatus = adjustRecord.getPaymentStatus();
        // Only WAIT_PAYMENT moves to ON_PAYMENT, so repeated or late audit-pass events leave other
        // states alone.
        if (PaymentStatusEnum.WAIT_PAYMENT.getValue() != paymentStatus) {
            log.warn("调账单:{}的打款状态为:{},放弃处理", adjustNo, paymentStatus);
            return;
        }

        adjustRecord.setPaymentStatus(PaymentStatusEnum.ON_PAYMENT.getValue());
        adjustRecordMapper.updateByPrimaryKey(adjustRecord);
    }

    /**
     * 处理打款账号错误事件，变更打款状态为：【退款失败】
     *
     * @param adjustNo
     */
    private void handleRefundTransWrongAccountEvent(String adjustNo, String refuseReason) {
        log.info("handleRefundTransWrongAccountEvent,adjustNo:{}", adjustNo);
        AdjustRecord adjustRecord = adjustRecordMapper.selectByAdjustNo(adjustNo);
        if (Objects.isNull(adjustRecord)) {
            log.warn("根据adjustNo:{}未查询到调账退款单", adjustNo);
            return;
        }

        // Any status except COMPLETED_PAYMENT becomes FAILED. Setting isNeedModAccount to 1 is
        // what allows one edit through modAccount.
        if (PaymentStatusEnum.COMPLETED_PAYMENT.getValue() == adjustRecord.getPaymentStatus()) {
            log.warn("调账单:{}的退款状态为已退款，放弃处理", adjustNo);
            return;
        }

        adjustRecord.setIsNeedModAccount(NumberUtils.INTEGER_ONE);
        adjustRecord.setPaymentStatus(PaymentStatusEnum.FAILED.getValue());
        adjustRecord.setUpdateTime(new Date());
        // isCompleted is reset to 0, so the failed adjustment stays open and is not counted in the
        // refund's bounds.
        adjustRecord.setIsCompleted(NumberUtils.INTEGER_ZERO);
        adjustRecordMapper.updateByPrimaryKey(adjustRecord);

        try {
            // 发送企微提醒
            BizSimpleDto bizSimpleDto = scrmBizService.getById(adjustRecord.getBizId());
            String target = scrmUserService.getWeworkUserIdByUserId(adjustRecord.getCreateBy());
            // The reminder goes to the creator's wework id, and a failure is only logged because
            // the status change is already saved.
            scrmRemindService.sendMsg(bizSimpleDto.getCorpId(), target, MessageFormat.format(REFUND_FAILED_REMIND_STR[0], adjustNo, refuseReason));
        } catch (Exception ex) {
            log.info("调账单账号打款账号错误发送企微提醒失败:", ex);
        }
    }

    /**
     * Ends a refund adjustment whose payout was rejected. Only WAIT_PAYMENT is accepted, so a
     * reject that arrives after the audit pass moved it to ON_PAYMENT is ignored.
     */
    private void refusePayment(AdjustRecord adjustRecord, String refuseReason) {
        if (adjustRecord == null) {
            log.info("refusePayment adjustRecord is null");
            return;
        }

        log.info("refusePayment,adjustNo:{}", adjustRecord.getAdjustNo());
        if (PaymentStatusEnum.WAIT_PAYMENT.getValue() != adjustRecord.getPaymentStatus()) {
            log.warn("调账单:{}的退款状态为:{}，放弃处理", adjustRecord.getAdjustNo(), adjustRecord.getPaymentStatus());
            return;
        }

        Date curDate = new Date();

        // 标记该调账流程结束
        adjustRecord.setIsCompleted(NumberUtils.INTEGER_ONE);
        adjustRecord.setCompletedTime(curDate);

        adjustRecord.setPaymentStatus(PaymentStatusEnum.REFUSED_PAYMENT.getValue());
        adjustRecord.setRefuseReason(refuseReason);
        adjustRecord.setUpdateTime(curDate);
        adjustRecordMapper.updateByPrimaryKey(adjustRecord);
    }

    /**
     * Handles a payout marked as done and finishes the adjustment. It returns early if the record
     * is already COMPLETED_PAYMENT, so a repeated event writes nothing twice.
     */
    private void handleMarkRefundSuccessEvent(String adjustNo, PayEvent payEvent) {
        log.info("handleMarkRefundSuccessEvent, adjustNo:{}", adjustNo);
        // 获取调账退款单
        AdjustRecord adjustRecord = adjustRecordMapper.selectByAdjustNo(adjustNo);
        if (Objects.isNull(adjustRecord)) {
            log.warn("根据adjustNo:{}未查询到调账退款单", adjustNo);
            return;
        }
        if (PaymentStatusEnum.COMPLETED_PAYMENT.getValue() == adjustRecord.getPaymentStatus()) {
            log.warn("调账退款单打款状态已经为已打款, 放弃处理");
            return;
        }
        Date curDate = new Date();
        // 标记该调账流程结束
        adjustRecord.setIsCompleted(NumberUtils.INTEGER_ONE);
        adjustRecord.setCompletedTime(curDate);

        // 调账退款单已退款
        adjustRecord.setPaymentStatus(PaymentStatusEnum.COMPLETED_PAYMENT.getValue());
        adjustRecord.setUpdateTime(curDate);
        adjustRecordMapper.updateByPrimaryKey(adjustRecord);

        // 记录退款流水
        List<RefundPaymentDetail> refundPaymentDetails = Lists.newArrayList();
        // Writes one payout row using the event's unique id as the request id and the event time
        // as the success time; corpId is stored as an empty string.
        RefundPaymentDetail refundPaymentDetail = new RefundPaymentDetail();
        refundPaymentDetails.add(refundPaymentDetail);
        refundPaymentDetail.setBizId(adjustRecord.getBizId());
        refundPaymentDetail.setCorpId("");
        refundPaymentDetail.setBusinessDataType(RefundPaymentBusinessTypeEnum.ADJUST_REFUND.getValue());
        refundPaymentDetail.setBusinessDataId(adjustRecord.getId());
        refundPaymentDetail.setBizRefundNum(adjustRecord.getAdjustNo());
        refundPaymentDetail.setRefundAmount(adjustRecord.getAdjustPrice());
        refundPaymentDetail.setRequestId(payEvent.getUniqueId());
        refundPaymentDetail.setChannelTypeName("线下退款");
        refundPaymentDetail.setRefundSuccessTime(payEvent.getEventTime());
        refundPaymentDetail.setOrderNum(adjustRecord.getOrderNo());
        refundPaymentDetail.setOutOrderNum(adjustRecord.getOrderNo());
        refundPaymentDetail.setRefundNum(adjustRecord.getRefundNo());
        refundPaymentDetail.setCreateBy(NumberUtils.LONG_MINUS_ONE);
        refundPaymentDetail.setCreateTime(curDate);

        // The payout row is inserted before the finance report is updated, with the full adjust
        // price, the same channel name and the current time.
        refundPaymentDetailMapper.batchInsert(refundPaymentDetails);
        // 处理调账退款的财务报表数据
        financeService.handleRefundReportByAdjust(adjustRecord, adjustRecord.getAdjustPrice(), "线下退款", curDate);
    }
}
