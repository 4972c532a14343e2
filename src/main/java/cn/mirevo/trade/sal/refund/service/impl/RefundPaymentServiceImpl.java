/*
 * Sends student refunds and transfers to the payment center and records them. refundOrTrans and
 * trans each resolve the order (falling back to a discount order), trace the order's sign node
 * through getSignNodeId, and pick a pay setting. They then build a request holding the payee
 * account, log it with the secret blanked, sign it through payCertBackgroundService and call the
 * payment center. A RefundPaymentRecord is inserted only after a successful response.
 * updateTransAccountInfo follows the same build, mask, sign and call path to change a transfer's
 * payee account, but writes no record, while selectList only reads stored payment details and maps
 * them to response DTOs.
 */
package cn.mirevo.trade.sal.refund.service.impl;

import cn.mirevo.pay.business.component.PayCertBackgroundService;
import cn.mirevo.pay.business.dto.request.RefundOrTransRequest;
import cn.mirevo.pay.business.dto.request.TransRequest;
import cn.mirevo.pay.business.dto.request.trans.AliPayAccount;
import cn.mirevo.pay.business.dto.request.trans.TransTargetInfoReq;
import cn.mirevo.pay.business.dto.response.BaseResponse;
import cn.mirevo.pay.business.enums.PayTransChannelType;
import cn.mirevo.pay.business.enums.TransUsageType;
import cn.mirevo.pay.business.service.PayRefundService;
import cn.mirevo.pay.business.service.PayTransService;
import cn.mirevo.trade.common.constants.Conf;
import cn.mirevo.trade.common.enums.AccountTypeEnum;
import cn.mirevo.trade.common.enums.RefundPaymentBusinessTypeEnum;
import cn.mirevo.trade.dal.adjust.entity.AdjustRecord;
import cn.mirevo.trade.dal.adjust.mapper.AdjustRecordMapper;
import cn.mirevo.trade.dal.common.entity.BizUnitPaySetting;
import cn.mirevo.trade.dal.common.entity.OrgPaySetting;
import cn.mirevo.trade.dal.common.entity.PaySetting;
import cn.mirevo.trade.dal.common.mapper.BankAccountMapper;
import cn.mirevo.trade.dal.common.mapper.BizUnitPaySettingMapper;
import cn.mirevo.trade.dal.common.mapper.OrgPaySettingMapper;
import cn.mirevo.trade.dal.common.mapper.PaySettingMapper;
import cn.mirevo.trade.dal.common.mapper.SettingMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderForDiscount;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.OrderForDiscountMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.refund.entity.OrderRefund;
import cn.mirevo.trade.dal.refund.entity.OrderRefundPriceSpread;
import cn.mirevo.trade.dal.refund.entity.RefundPaymentDetail;
import cn.mirevo.trade.dal.refund.entity.RefundPaymentRecord;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundMapper;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundPriceSpreadMapper;
import cn.mirevo.trade.dal.refund.mapper.RefundPaymentDetailMapper;
import cn.mirevo.trade.dal.refund.mapper.RefundPaymentRecordMapper;
import cn.mirevo.trade.sal.order.service.PayService;
import cn.mirevo.trade.sal.refund.dto.RefundOrTransDto;
import cn.mirevo.trade.sal.refund.dto.resp.PaymentDetailRespDto;
import cn.mirevo.trade.sal.refund.service.RefundPaymentService;

import com.alibaba.dubbo.common.utils.CollectionUtils;
import com.google.common.collect.Lists;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.JsonUtil;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 描述:退款服务实现类
 * </p>
 *
 */
@Service
public class RefundPaymentServiceImpl implements RefundPaymentService {

    private static final Logger log = LoggerFactory.getLogger(RefundPaymentServiceImpl.class);

    /**
     * Corp-level pay settings, which getPaySetting starts from before applying any business unit
     * or sign node override.
     */
    @Resource
    private PaySettingMapper paySettingMapper;

    /**
     * Written only after the payment center has accepted a refund or transfer, never before the
     * remote call.
     */
    @Resource
    private RefundPaymentRecordMapper refundPaymentRecordMapper;

    /**
     * Read by selectList only; this class never writes payment details.
     */
    @Resource
    private RefundPaymentDetailMapper refundPaymentDetailMapper;

    @Resource
    private PayRefundService payRefundService;

    @Resource
    private PayTransService payTransService;

    /**
     * Signs each outgoing request; it is called after the secret has been put back on the request.
     */
    @Resource
    private PayCertBackgroundService payCertBackgroundService;

    @Resource
    private BizUnitPaySettingMapper bizUnitPaySettingMapper;

    /**
     * Supplies the pay setting in refundOrTrans only; trans and updateTransAccountInfo use the
     * private getPaySetting instead.
     */
    @Autowired
    private PayService payService;

    @Resource
    private OrderRefundMapper orderRefundMapper;

    @Resource
    private OrderMapper orderMapper;

    @Resource
    private AdjustRecordMapper adjustRecordMapper;

    @Resource
    private OrderRefundPriceSpreadMapper orderRefundPriceSpreadMapper;

    @Resource
    private OrgPaySettingMapper orgPaySettingMapper;

    @Resource
    private SettingMapper settingMapper;

    /**
     * Turns the payee's bank name into the bank code placed on the account info.
     */
    @Resource
    private BankAccountMapper bankAccountMapper;

    @Resource
    private StudentMapper studentMapper;

    /**
     * Used by getRefundOrder when an order number belongs to a discount order rather than a normal
     * order.
     */
    @Resource
    private OrderForDiscountMapper orderForDiscountMapper;

    @Override
    public void refundOrTrans(RefundOrTransDto refundOrTransDto, String bizUnitCode) {
        log.info("refundOrTrans, refundOrTransDto:{}", refundOrTransDto);
        // Precondition: the order number must match an order or a discount order, because the
        // lines below read fields from the result without a null check.
        Order order = getRefundOrder(refundOrTransDto.getCorpId(), refundOrTransDto.getOrderNo());
        Long signNodeId = getSignNodeId(refundOrTransDto.getBusinessType(), refundOrTransDto.getBusinessDataId());
        // For a discount-order fallback, companyTag is null, so the setting is resolved without
        // it.
        PaySetting paySetting = payService.getPaySetting(refundOrTransDto.getCorpId(), refundOrTransDto.getBizId(),
                bizUnitCode, signNodeId, order.getCompanyTag());
        // A missing setting stops the refund here before any request is built.
        if (Objects.isNull(paySetting)) {
            log.error("corpId:{}还未配置支付密钥", refundOrTransDto.getCorpId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该商户未配置支付密钥");
        }
        RefundOrTransRequest refundOrTransRequest = new RefundOrTransRequest();
        refundOrTransRequest.setAppId(paySetting.getAppId());
        refundOrTransRequest.setSecret(paySetting.getSecret());
        // A dashless random UUID (32 hex characters). The same id is stored on the
        // RefundPaymentRecord, which lets the record be matched to this call.
        String requestId = UUID.randomUUID().toString().replace("-", "");
        refundOrTransRequest.setRequestId(requestId);
        Student student = studentMapper.selectByPrimaryKey(order.getStudentId());
        // The reason has the form studentName-orderNo-退费, so order SO1001 gives
        // "<name>-SO1001-退费".
        String reason = student.getStudentName() + "-" + order.getOrderNo() + "-退费";
        refundOrTransRequest.setRefundReason(reason);
        refundOrTransRequest.setBizRefundNum(refundOrTransDto.getBizRefundNo());
        // A null bank name is looked up as an empty string rather than passed as null.
        String bankCode = bankAccountMapper
                .queryBankCodeByBankName(Optional.ofNullable(refundOrTransDto.getBankName()).orElse(""));
        AliPayAccount aliPayAccount = new AliPayAccount();
        // accountType is unboxed, so it must be non-null. Both branches use the same account type
        // code and transfer channel; they differ only in filling Alipay fields or bank card
        // fields.
        if (AccountTypeEnum.ALIPAY_ACCOUNT.getValue() == refundOrTransDto.getAccountType().intValue()) {
            // 支付宝
            aliPayAccount.setAlipayAccountName(refundOrTransDto.getRecAccName());
            aliPayAccount.setAlipayAccountNo(refundOrTransDto.getRecAccNo());
            aliPayAccount.setAccountType(NumberUtils.INTEGER_TWO);
            refundOrTransRequest.setPayTransType(PayTransChannelType.PAY_TRANS_TYPE_ZJWSBANK_TO_CLIENT.getValue());
        } else {
            //银行账号
            aliPayAccount.setBankCode(bankCode);
            aliPayAccount.setBankCardNo(refundOrTransDto.getRecAccNo());
            aliPayAccount.setBankCardName(refundOrTransDto.getRecAccName());
            aliPayAccount.setAccountType(NumberUtils.INTEGER_TWO);
            refundOrTransRequest.setPayTransType(PayTransChannelType.PAY_TRANS_TYPE_ZJWSBANK_TO_CLIENT.getValue());
        }
        // The bank code looked up from bankName is attached for both account types, including
        // Alipay payees.
        aliPayAccount.setBankCode(bankCode);
        refundOrTransRequest.setAccountInfo(aliPayAccount);
        refundOrTransRequest.setAmount(String.valueOf(refundOrTransDto.getRefundAmount() / 100));
        refundOrTransRequest.setBizOrderNum(refundOrTransDto.getOrderNo());
        refundOrTransRequest.setCorpId(refundOrTransDto.getCorpId());
        BaseResponse baseResponse;
        try {
            // 日志中不输出密钥
            String secret = refundOrTransRequest.getSecret();
            refundOrTransRequest.setSecret(null);
            log.info("refundOrTransRequest:{}", JsonUtil.toStr(refundOrTransRequest));
            refundOrTransRequest.setSecret(secret);
            String sign = payCertBackgroundService.getSign(refundOrTransRequest);
            refundOrTransRequest.setSign(sign);
            baseResponse = payRefundService.refundOrTrans(refundOrTransRequest);
            log.info("refundOrTrans,baseResponse:{}", baseResponse);
        } catch (Exception ex) {
            log.error("调用支付中心退转一体接口发生异常:", ex);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "调用支付中心接口失败，请稍后重试");
        }
        // A reply that arrives but reports failure passes the payment center's own message up to
        // the caller.
        if (!baseResponse.isSuccess()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, baseResponse.getMsg());
        }
        // The record is stored only after success, keyed by the requestId sent above.
        RefundPaymentRecord refundPaymentRecord = buildRefundPaymentRecord(refundOrTransDto, requestId);
        refundPaymentRecordMapper.insert(refundPaymentRecord);
    }

    @Override
    public void trans(RefundOrTransDto refundOrTransDto, String bizUnitCode) {
        log.info("refundOrTrans, refundOrTransDto:{}, bizUnitCode: {}", refundOrTransDto, bizUnitCode);
        // The sign node is traced before the order lookup, and unlike refundOrTrans, a missing
        // order is rejected explicitly just below.
        Long signNodeId = getSignNodeId(refundOrTransDto.getBusinessType(), refundOrTransDto.getBusinessDataId());
        Order order = getRefundOrder(refundOrTransDto.getCorpId(), refundOrTransDto.getOrderNo());
        if (order == null) {
            log.error("corpId:{}, orderNo:{}订单不存在", refundOrTransDto.getCorpId(), refundOrTransDto.getOrderNo());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "订单不存在");
        }
        // This uses the private getPaySetting, which takes the caller's bizUnitCode to choose
        // between business unit and sign node settings.
        PaySetting paySetting = getPaySetting(refundOrTransDto.getCorpId(), bizUnitCode,
                refundOrTransDto.getBizId(), signNodeId, order.getCompanyTag());
        TransRequest transRequest = new TransRequest();
        if (paySetting != null) {
            transRequest.setAppId(paySetting.getAppId());
            transRequest.setSecret(paySetting.getSecret());
        }
        // Same reason format as refundOrTrans: studentName-orderNo-退费.
        Student student = studentMapper.selectByPrimaryKey(order.getStudentId());
        String reason = student.getStudentName() + "-" + order.getOrderNo() + "-退费";
        transRequest.setRefundReason(reason);
        String requestId = UUID.randomUUID().toString().replace("-", "");
        transRequest.setRequestId(requestId);

        transRequest.setAmount(String.valueOf(refundOrTransDto.getRefundAmount() / 100));

        transRequest.setBizOrderNum(refundOrTransDto.getOrderNo());
        AliPayAccount aliPayAccount = new AliPayAccount();
        String bankCode = bankAccountMapper
                .queryBankCodeByBankName(Optional.ofNullable(refundOrTransDto.getBankName()).orElse(""));
        // The account handling matches refundOrTrans, except that the bank code is set only in the
        // bank card branch.
        if (AccountTypeEnum.ALIPAY_ACCOUNT.getValue() == refundOrTransDto.getAccountType().intValue()) {
            // 支付宝账号
            aliPayAccount.setAlipayAccountName(refundOrTransDto.getRecAccName());
            aliPayAccount.setAlipayAccountNo(refundOrTransDto.getRecAccNo());
            aliPayAccount.setAccountType(NumberUtils.INTEGER_TWO);
            transRequest.setPayTransType(PayTransChannelType.PAY_TRANS_TYPE_ZJWSBANK_TO_CLIENT.getValue());
        } else {
            // 银行账号
            aliPayAccount.setBankCode(bankCode);
            aliPayAccount.setBankCardNo(refundOrTransDto.getRecAccNo());
            aliPayAccount.setBankCardName(refundOrTransDto.getRecAccName());
            aliPayAccount.setAccountType(NumberUtils.INTEGER_TWO);
            transRequest.setPayTransType(PayTransChannelType.PAY_TRANS_TYPE_ZJWSBANK_TO_CLIENT.getValue());
        }
        transRequest.setAccountInfo(aliPayAccount);
        // The caller's bizRefundNo is sent as this transfer's business number.
        transRequest.setBizTransNum(refundOrTransDto.getBizRefundNo());
        transRequest.setCorpId(refundOrTransDto.getCorpId());
        // Marks the transfer as one made for a student.
        transRequest.setUsageType(TransUsageType.FOR_STU.getType());
        BaseResponse baseResponse;
        try {
            // 日志中不输出密钥
            String secret = transRequest.getSecret();
            transRequest.setSecret(null);
            log.info("transRequest:{}", JsonUtil.toStr(transRequest));
            transRequest.setSecret(secret);
            String sign = payCertBackgroundService.getSign(transRequest);
            transRequest.setSign(sign);
            baseResponse = payTransService.trans(transRequest);
            log.info("transRequest,baseResponse:{}", baseResponse);
        } catch (Exception ex) {
            log.error("调用支付中心转账接口发生异常:", ex);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "调用支付中心转账接口失败，请稍后重试");
        }
        // Same rule as refundOrTrans: failure surfaces the remote message, and success is followed
        // by a record tied to requestId.
        if (!baseResponse.isSuccess()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, baseResponse.getMsg());
        }
        RefundPaymentRecord refundPaymentRecord = buildRefundPaymentRecord(refundOrTransDto, requestId);
        refundPaymentRecordMapper.insert(refundPaymentRecord);
    }

    @Override
    public List<PaymentDetailRespDto> selectList(String corpId, Integer businessType, Long businessDataId) {
        // Rows are filtered by corp, business type and business record id.
        List<RefundPaymentDetail> paymentDetails = refundPaymentDetailMapper
                .selectByParams(corpId, businessType, businessDataId);
        // With no rows, an immutable empty list is returned, so callers must not add to it.
        if (CollectionUtils.isEmpty(paymentDetails)) {
            return Collections.emptyList();
        }
        List<PaymentDetailRespDto> paymentDetailRespDtos = Lists.newArrayList();
        // Each detail maps to one DTO in the same order. The channel type name becomes
        // refundChannelName and refundNum becomes outRefundNum.
        for (RefundPaymentDetail paymentDetail : paymentDetails) {
            PaymentDetailRespDto paymentDetailRespDto = new PaymentDetailRespDto();
            paymentDetailRespDtos.add(paymentDetailRespDto);
            paymentDetailRespDto.setRefundAmount(paymentDetail.getRefundAmount());
            paymentDetailRespDto.setRefundChannelName(paymentDetail.getChannelTypeName());
            paymentDetailRespDto.setRefundSuccessTime(paymentDetail.getRefundSuccessTime());
            paymentDetailRespDto.setOutRefundNum(paymentDetail.getRefundNum());
        }
        return paymentDetailRespDtos;
    }

    @Override
    public void updateTransAccountInfo(String corpId, String bizOrderNo, String accountName,
                                       String accountNo, String bizTransNo, Integer accountType,
                                       String bizUnitCode, Long bizId, Long signNodeId, String bankName) {

        // Only a normal order is looked up here, with no discount-order fallback. A miss leaves
        // companyTag null for the setting lookup.
        Order order = orderMapper.selectByCode(corpId, bizOrderNo);
        // 转账（无订单号）时查不到订单
        PaySetting paySetting = getPaySetting(corpId, bizUnitCode, bizId, signNodeId, order == null ? null : order.getCompanyTag());
        // A missing setting is fatal here, unlike in trans.
        if (Objects.isNull(paySetting)) {
            log.error("corpId:{}还未配置支付密钥", corpId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该商户未配置支付密钥");
        }
        TransTargetInfoReq transTargetInfoReq = new TransTargetInfoReq();
        transTargetInfoReq.setAppId(paySetting.getAppId());
        transTargetInfoReq.setSecret(paySetting.getSecret());
        transTargetInfoReq.setRequestId(UUID.randomUUID().toString().replace("-", ""));
        // The payment center locates the transfer by order number when one is given, otherwise by
        // transfer number. For example, a blank bizOrderNo with bizTransNo T88 sends only T88.
        if (StringUtils.isNotBlank(bizOrderNo)) {
            transTargetInfoReq.setBizOrderNum(bizOrderNo);
        } else {
            transTargetInfoReq.setBizTransNum(bizTransNo);
        }
        AliPayAccount aliPayAccount = new AliPayAccount();

        String bankCode = bankAccountMapper
                .queryBankCodeByBankName(Optional.ofNullable(bankName).orElse(""));
        // accountType must be non-null. The bank code is attached only for bank card payees.
        if (AccountTypeEnum.ALIPAY_ACCOUNT.getValue() == accountType.intValue()) {
            // 支付宝
            aliPayAccount.setAlipayAccountName(accountName);
            aliPayAccount.setAlipayAccountNo(accountNo);
            aliPayAccount.setAccountType(NumberUtils.INTEGER_TWO);
            transTargetInfoReq.setPayTransType(PayTransChannelType.PAY_TRANS_TYPE_ZJWSBANK_TO_CLIENT.getValue());
        } else {
            //银行账号
            aliPayAccount.setBankCode(bankCode);
            aliPayAccount.setBankCardNo(accountNo);
            aliPayAccount.setBankCardName(accountName);
            aliPayAccount.setAccountType(NumberUtils.INTEGER_TWO);
            transTargetInfoReq.setPayTransType(PayTransChannelType.PAY_TRANS_TYPE_ZJWSBANK_TO_CLIENT.getValue());
        }
        transTargetInfoReq.setAccountInfo(aliPayAccount);
        // Same usage type as trans, so the payee update targets a student transfer.
        transTargetInfoReq.setUsageType(TransUsageType.FOR_STU.getType());
        BaseResponse baseResponse;
        try {
            // 日志中不输出密钥
            String secret = transTargetInfoReq.getSecret();
            transTargetInfoReq.setSecret(null);
            log.info("updateTransTargetInfo,transTargetInfoReq:{}", JsonUtil.toStr(transTargetInfoReq));
            transTargetInfoReq.setSecret(secret);
            String sign = payCertBackgroundService.getSign(transTargetInfoReq);
            transTargetInfoReq.setSign(sign);
            baseResponse = payRefundService.updateTransTargetInfo(transTargetInfoReq);
            log.info("updateTransTargetInfo,baseResponse:{}", JsonUtil.toStr(baseResponse));
        } catch (Exception ex) {
            log.error("调用支付中心updateTransTargetInfo接口发生异常:", ex);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "调用支付中心接口失败，请稍后重试");
        }
        // On success nothing is persisted locally; only the payment center's payee data changes.
        if (!baseResponse.isSuccess()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, baseResponse.getMsg());
        }
    }

    /**
     * 退款的订单；优惠订单退款时订单号为优惠订单编号，取优惠订单的学员
     */
    private Order getRefundOrder(String corpId, String orderNo) {
        Order order = orderMapper.selectByCode(corpId, orderNo);
        if (order == null) {
            // The fallback builds a bare Order carrying only orderNo and studentId. companyTag and
            // every other field stay unset, so later lookups see nulls for them.
            OrderForDiscount orderForDiscount = orderForDiscountMapper.selectByCorpIdAndNum(corpId, orderNo);
            if (orderForDiscount != null) {
                order = new Order();
                order.setOrderNo(orderNo);
                order.setStudentId(orderForDiscount.getStudentId());
            }
        }
        // Returns null when neither table has the number.
        return order;
    }

    /**
     * Starts from the corp setting and may overwrite it in place. A business unit code contained
     * in Conf.GE_XIAN_BIZ_UNIT_CODE takes that unit's setting. Otherwise a positive signNodeId
     * takes the org setting's appId and secret. Overrides apply only when the corp setting exists,
     * and the result is null when it does not.
     */
    private PaySetting getPaySetting(String corpId, String bizUnitCode, Long bizId,
                                     Long signNodeId, String companyTag) {
        //按企业获取支付配置
        PaySetting paySetting = paySettingMapper.selectByCorpId(corpId);
        // A missing corp setting is only logged here, and the caller decides whether that is
        // fatal.
        if (Objects.isNull(paySetting)) {
            log.error("corpId:{}还未配置支付密钥", corpId);
        }
        // The business unit branch takes precedence: when it matches, signNodeId is never
        // consulted, even if it is positive.
        if (StringUtils.isNotBlank(bizUnitCode) && Conf.GE_XIAN_BIZ_UNIT_CODE.contains(bizUnitCode)) {
            //隔线业务单元使用业务单元的支付配置
            BizUnitPaySetting bizUnitPaySetting = bizUnitPaySettingMapper
                    .selectBizUnitSettingByBizUnitCode(corpId, bizUnitCode);
            if (Objects.nonNull(bizUnitPaySetting) && Objects.nonNull(paySetting)) {
                // Spring's copyProperties copies every readable property with a matching name onto
                // paySetting, including null values, so the unit setting replaces more than appId
                // and secret.
                BeanUtils.copyProperties(bizUnitPaySetting, paySetting);
            }
        } else if (Objects.nonNull(signNodeId) && signNodeId > 0) {
            OrgPaySetting orgPaySetting = orgPaySettingMapper.queryByBizIdAndOrgId(bizId, signNodeId, companyTag);
            // The org override needs a non-blank appId; its secret is copied as-is, even if blank.
            if (orgPaySetting != null && StringUtils.isNotBlank(orgPaySetting.getAppId())
                    && Objects.nonNull(paySetting)) {
                paySetting.setAppId(orgPaySetting.getAppId());
                paySetting.setSecret(orgPaySetting.getSecret());
            }
        }
        return paySetting;
    }

    private RefundPaymentRecord buildRefundPaymentRecord(RefundOrTransDto refundOrTransDto, String requestId) {
        RefundPaymentRecord refundPaymentRecord = new RefundPaymentRecord();
        // One Date instance is used, so operate, create and update times are identical. The user
        // id fills operator, creator and updater.
        Date date = new Date();
        refundPaymentRecord.setBizId(refundOrTransDto.getBizId());
        refundPaymentRecord.setCorpId(refundOrTransDto.getCorpId());
        refundPaymentRecord.setBusinessType(refundOrTransDto.getBusinessType());
        refundPaymentRecord.setBusinessDataId(refundOrTransDto.getBusinessDataId());
        refundPaymentRecord.setOperatorId(refundOrTransDto.getUserId());
        refundPaymentRecord.setOperateTime(date);
        // Stores the refundAmount exactly as received, before the division by 100 applied to the
        // request amount.
        refundPaymentRecord.setPaymentAmount(refundOrTransDto.getRefundAmount());
        refundPaymentRecord.setRequestId(requestId);
        refundPaymentRecord.setBizRefundNo(refundOrTransDto.getBizRefundNo());
        refundPaymentRecord.setCreateBy(refundOrTransDto.getUserId());
        refundPaymentRecord.setCreateTime(date);
        refundPaymentRecord.setUpdateBy(refundOrTransDto.getUserId());
        refundPaymentRecord.setUpdateTime(date);
        return refundPaymentRecord;
    }

    /**
     * Traces a business record to its order and returns that order's sign node, or null when any
     * link is missing.
     */
    private Long getSignNodeId(Integer businessType, Long businessDataId) {
        log.info("getSignNodeId,businessType:{},businessDataId:{}", businessType, businessDataId);
        Long signNodeId = null;
        Long orderId = null;
        // Each of the three recognised types reads businessDataId as the primary key of a
        // different table. Any other result of get leaves orderId null, so the method returns
        // null.
        RefundPaymentBusinessTypeEnum refundPaymentBusinessTypeEnum = RefundPaymentBusinessTypeEnum.get(businessType);
        if (RefundPaymentBusinessTypeEnum.ORDER_REFUND == refundPaymentBusinessTypeEnum) {
            // Example: ORDER_REFUND with id 5 loads OrderRefund 5, takes its orderId, then returns
            // that order's signNodeId.
            OrderRefund orderRefund = orderRefundMapper.selectByPrimaryKey(businessDataId);
            if (orderRefund != null) {
                orderId = orderRefund.getOrderId();
            }
        } else if (RefundPaymentBusinessTypeEnum.ADJUST_REFUND == refundPaymentBusinessTypeEnum) {
            AdjustRecord adjustRecord = adjustRecordMapper.selectByPrimaryKey(businessDataId);
            if (adjustRecord != null) {
                orderId = adjustRecord.getOrderId();
            }
        } else if (RefundPaymentBusinessTypeEnum.PRICE_SPREAD == refundPaymentBusinessTypeEnum) {
            OrderRefundPriceSpread orderRefundPriceSpread = orderRefundPriceSpreadMapper
                    .selectByPrimaryKey(businessDataId);
            if (orderRefundPriceSpread != null) {
                orderId = orderRefundPriceSpread.getOrderId();
            }
        }
        // This final step is shared by all three types; a missing order also yields null.
        if (orderId != null) {
            Order order = orderMapper.selectByPrimaryKey(orderId);
            if (order != null) {
                signNodeId = order.getSignNodeId();
            }
        }
        return signNodeId;
    }
}
