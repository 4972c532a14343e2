package cn.mirevo.trade.sal.order.service.impl;

import cn.mirevo.customer.center.dto.req.CustomerEventReq;
import cn.mirevo.customer.center.dto.req.event.EventData;
import cn.mirevo.customer.center.enums.EventType;
import cn.mirevo.customer.center.service.CcCustomerEventService;
import cn.mirevo.trade.common.constants.Conf;
import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.ContractSignStatusEnum;
import cn.mirevo.trade.common.enums.ContractTypeEnum;
import cn.mirevo.trade.common.enums.ContractUsedTypeEnum;
import cn.mirevo.trade.common.enums.PayStatusEnum;
import cn.mirevo.trade.common.enums.RefundStatusEnum;
import cn.mirevo.trade.common.utils.DateUtil;
import cn.mirevo.trade.dal.common.entity.CorpProtocol;
import cn.mirevo.trade.dal.common.mapper.CorpProtocolMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderContract;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.OrderContractMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.refund.entity.OrderRefundPriceSpread;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundPriceSpreadMapper;
import cn.mirevo.trade.sal.common.enums.ProtocolCodeEnum;
import cn.mirevo.trade.sal.order.req.ContractCommonReqDto;
import cn.mirevo.trade.sal.order.req.TransferProtocolDto;
import cn.mirevo.trade.sal.order.resp.OrderContractRespDto;
import cn.mirevo.trade.sal.order.service.OrderContractService;
import cn.mirevo.trade.sal.order.service.OrderProtocolRuleService;
import com.google.common.collect.Lists;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.ScrmContractService;
import com.kuaike.scrm.common.service.dto.resp.ContractStatusDto;
import com.kuaike.scrm.common.utils.FadadaClient;
import com.kuaike.scrm.common.utils.LoginUtils;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class OrderContractServiceImpl implements OrderContractService {

    private static final Logger log = LoggerFactory.getLogger(OrderContractServiceImpl.class);

    @Resource
    private ScrmContractService scrmContractService;
    @Resource
    private FadadaClient fadadaClient;
    @Resource
    private CorpProtocolMapper corpProtocolMapper;
    @Resource
    private OrderMapper orderMapper;
    @Resource
    private OrderProtocolRuleService orderProtocolRuleService;
    @Resource
    private OrderContractMapper orderContractMapper;
    @Resource
    private StudentMapper studentMapper;
    @Resource
    private CcCustomerEventService ccCustomerEventService;
    @Resource
    private OrderRefundPriceSpreadMapper priceSpreadMapper;

    @Value("${permission.prefix}")
    private String permissionPrefix;


    @Override
    public List<OrderContractRespDto> contractList(ContractCommonReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("contract list reqDto:{}, operatorId:{}", reqDto, userInfo.getId());
        if (StringUtils.isBlank(reqDto.getId())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "请求参数不能为空");
        }
        List<OrderContract> orderContracts = orderContractMapper.selectByBizIdAndOrderNo(userInfo.getBizId(), reqDto.getId(), reqDto.getUsedType());
        if (CollectionUtils.isEmpty(orderContracts)) {
            return Collections.emptyList();
        }
        List<OrderContractRespDto> orderContractRespDtos = Lists.newArrayList();
        for (OrderContract orderContract : orderContracts) {
            OrderContractRespDto orderContractRespDto = new OrderContractRespDto();
            orderContractRespDtos.add(orderContractRespDto);
            orderContractRespDto.setContractId(orderContract.getContractId());
            orderContractRespDto.setSignTime(orderContract.getSignTime());
            orderContractRespDto.setContractType(orderContract.getContractType());
            orderContractRespDto.setContractTypeDesc("正常合同");
            if (NumberUtils.INTEGER_TWO.equals(orderContract.getContractType())) {
                orderContractRespDto.setContractTypeDesc("废除合同");
            }
            orderContractRespDto.setViewUrl(orderContract.getViewUrl());
            orderContractRespDto.setDownloadUrl(orderContract.getDownloadUrl());
            orderContractRespDto.setSignStatus(orderContract.getStatus());
            orderContractRespDto.setSignStatusDesc(ContractSignStatusEnum.get(orderContract.getStatus()).getDesc());
            orderContractRespDto.setAbandonReason(orderContract.getAbandonReason());
        }
        return orderContractRespDtos;
    }

    @Transactional
    @Override
    public void transferProtocol(TransferProtocolDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("transferProtocol reqDto:{}, operatorId:{}", reqDto, userInfo.getId());
        reqDto.validateParams();
        OrderContract orderContract = orderContractMapper.selectCurrentContractByBizIdAndOrderNoAndUsedType(userInfo.getBizId(), reqDto.getOriginOrderNo(), ContractUsedTypeEnum.ORDER.getValue());
        if (orderContract == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "合同不存在");
        }
        Order order = orderMapper.selectByCode(userInfo.getCorpId(), reqDto.getNewOrderNo());
        if (order == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "新订单不存在");
        }
        orderContract.setOrderNo(reqDto.getNewOrderNo());
        orderContract.setUpdateTime(new Date());
        orderContract.setUpdateBy(userInfo.getId());
        orderContractMapper.updateByPrimaryKey(orderContract);
        scrmContractService.transferContract(orderContract.getBizId(), orderContract.getContractId(), reqDto.getNewOrderNo(), order.getId());
    }

    @Override
    public void handleContractStatus(ContractStatusDto statusDto) {
        log.info("handleContractStatus, reqDto:{}", statusDto);
        OrderContract orderContract = orderContractMapper.selectByBizIdAndContractId(statusDto.getBizId(), statusDto.getContractId());
        if (Objects.isNull(orderContract)) {
            log.info("根据bizId:{}, contractId:{}未查询到记录", statusDto.getBizId(), statusDto.getContractId());
            return;
        }
        if (statusDto.getStatus() == 1 && statusDto.getStatus() < orderContract.getStatus()) {
            log.info("handleContractStatus, contractId:{}, originStatus:{}, newStatus:{}", orderContract.getContractId(), orderContract.getStatus(), statusDto.getStatus());
            return;
        }
        orderContract.setStatus(statusDto.getStatus());
        orderContract.setCorpSignStatus(statusDto.getCorpSignStatus());
        orderContract.setPersonalSignStatus(statusDto.getPersonalSignStatus());
        orderContract.setIsArchived(statusDto.getIsArchived());
        orderContract.setSignTime(statusDto.getSignTime());
        orderContract.setStatus(statusDto.getStatus());
        orderContract.setUpdateBy(NumberUtils.LONG_MINUS_ONE);
        orderContract.setUpdateTime(new Date());
        orderContractMapper.updateByPrimaryKey(orderContract);
        if (StringUtils.isNotBlank(orderContract.getOriginContractId())) {
            OrderContract originContract = orderContractMapper.selectByBizIdAndContractId(statusDto.getBizId(), orderContract.getOriginContractId());
            if (originContract != null) {
                originContract.setStatus(ContractSignStatusEnum.ABANDON.getValue());
                originContract.setUpdateBy(-1L);
                originContract.setUpdateTime(new Date());
                orderContractMapper.updateByPrimaryKey(originContract);
                // 作废原合同
                scrmContractService.abandonContract(statusDto.getBizId(), originContract.getContractId());
            }
        }
        if (ContractSignStatusEnum.SIGNED.getValue() == statusDto.getPersonalSignStatus()) {
            try {
                syncToCustomerEventBySignContract(statusDto, orderContract);
            } catch (Exception e) {
                log.error("同步合同签订事件到客户中心异常", e);
            }
        }
    }

    void syncToCustomerEventBySignContract(ContractStatusDto statusDto, OrderContract orderContract) {
        Order order = orderMapper.selectByCode(orderContract.getCorpId(), orderContract.getOrderNo());
        if (order == null) {
            log.warn("同步合同签订事件到客户中心失败，通过orderContract查不到Order，orderContract.OrderNo:{}", orderContract.getOrderNo());
            return;
        }
        Student student = studentMapper.selectByPrimaryKey(order.getStudentId());
        if (student == null) {
            log.warn("同步合同签订事件到客户中心失败，通过Order查不到Student，OrderId:{}", order.getId());
            return;
        }
        CustomerEventReq req = new CustomerEventReq();
        req.setBizId(orderContract.getBizId());
        req.setProductLineId("");
        req.setSource(permissionPrefix);
        req.setUserId(-1L);
        req.setWeworkUserNum("");
        req.setCustomerNum(student.getCustomerNum());
        req.setEventType(EventType.SIGN_CONTRACT.getCode());
        Date signTime = DateUtil.getDate(statusDto.getSignTime(), "yyyy-MM-dd HH:mm:ss");
        req.setEventTime(signTime);
        EventData eventData = new EventData();
        eventData.setOrderNo(order.getOrderNo());
        eventData.setContactId(statusDto.getContractId());
        eventData.setUserName(student.getStudentName());
        req.setEventData(eventData);
        log.info("syncToCustomerEventBySignContract req:{}", req);
        ccCustomerEventService.add(req);
    }

    /**
     * 签署合同前置检查
     *
     * @param usedType 合同使用类型
     */
    private OrderContract checkIsCanSign(Order order, Long bizId, String corpId, String orderNo, Integer usedType) {
        // 判断是否开通电子合同
        boolean isOpened;
        try {
            isOpened = scrmContractService.isOpenedContract(bizId);
        } catch (Exception ex) {
            log.info("调用scrm isOpenedContract接口发生异常:", ex);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "系统开小差了，请稍后重试");
        }
        if (!isOpened) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前商户还未开通电子合同应用");
        }
        // 判断可用余额是否足够
        long usageAvailablenum = 0L;
        try {
            usageAvailablenum = fadadaClient.getUsageAvailablenum(corpId);
        } catch (Exception e) {
            log.info("查询合同可用余额报错:", e);
        }
        if (usageAvailablenum <= 0) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前商户可用余额不足,请及时充值");
        }
        if (Objects.isNull(order)) {
            log.warn("根据corpId:{}, orderNo:{}未查询到记录", corpId, orderNo);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }
        if (RefundStatusEnum.NONE.getValue() != order.getRefundStatus()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "报名状态为正常的订单才能签署电子合同");
        }
        OrderContract orderContract = orderContractMapper.selectCurrentContractByBizIdAndOrderNoAndUsedType(bizId, orderNo, usedType);
        if (Objects.nonNull(orderContract)
            && orderContract.getContractType() == ContractTypeEnum.NORMAL.getValue()
            && orderContract.getStatus() != ContractSignStatusEnum.NOT_SIGN.getValue()
            && orderContract.getStatus() != ContractSignStatusEnum.WAIT_ABANDON.getValue()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该订单学员已经签署了合同，请勿重复发送");
        }
        // 订单使用协议判断
        CorpProtocol corpProtocol = corpProtocolMapper.selectByCorpIdAndCode(corpId, order.getProtocolCode());
        if (ContractUsedTypeEnum.ORDER.getValue() == usedType) {
            if (StringUtils.isBlank(corpProtocol.getContractTemplateId())) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该订单对应的协议类型未关联合同模板");
            }

            // 非协议订单
            if (ProtocolCodeEnum.F.name().equals(order.getProtocolCode())) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "非协议的订单不需要签署电子合同");
            }
            // 先交后补协议
            if (ProtocolCodeEnum.isDownPayProtocol(order.getProtocolCode())) {
                boolean downPaid = orderProtocolRuleService.downPaid(order);
                if (!downPaid) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "先交后补协议的订单需要付完首付款才能签署电子合同");
                }
            } else {
                // 非先交后补协议的协议订单 判断是否已经付款 付款金额是否为0
                if (PayStatusEnum.PAID.getValue() != order.getPayStatus()) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "非先交后补协议的协议订单支付完后才能签署电子合同");
                }
                if (PayStatusEnum.PAID.getValue() == order.getPayStatus() && order.getPaidAmount() == 0) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "支付金额为0的订单不需要签署电子合同");
                }
            }
        }
        // 判断企业是否进行了自动签授权
        boolean isAutoSignAuthorized;
        try {
            isAutoSignAuthorized = scrmContractService.isCorpAutoSignAuthorized(bizId);
        } catch (Exception ex) {
            log.error("调用scrm isCorpAutoSignAuthorized方法发生异常:", ex);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "系统开小差了，请稍后重试");
        }
        if (!isAutoSignAuthorized) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前商户还未进行自动签授权,请联系管理员进行自动签授权");
        }
        // 判断是否存在未完结的退差价单
        OrderRefundPriceSpread existOrderRefundPriceSpread = priceSpreadMapper.queryLatestRecordByBizIdAndOrderNo(bizId, order.getOrderNo());
        if (existOrderRefundPriceSpread != null) {
            if (ApproveStatusEnum.IN_APPROVAL.getValue() == existOrderRefundPriceSpread.getApproveStatus()) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "存在审批中的退差价单，暂不能发起签合同操作");
            }
            if (ApproveStatusEnum.PASSED.getValue() == existOrderRefundPriceSpread.getApproveStatus()
                && Conf.CAN_NOT_REFUND_PRICE_SPREAD_PAYMENT_STATUS.contains(existOrderRefundPriceSpread.getPaymentStatus())) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "存在退款未完成的退差价单，暂不能发起签合同操作");
            }
        }
        return orderContract;
    }
}
