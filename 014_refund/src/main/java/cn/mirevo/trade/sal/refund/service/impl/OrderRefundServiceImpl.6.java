package cn.mirevo.trade.sal.refund.service.impl;

import cn.mirevo.trade.common.enums.PaymentStatusEnum;
import cn.mirevo.trade.common.enums.RefundPaymentBusinessTypeEnum;
import cn.mirevo.trade.common.enums.RefundWayEnum;
import cn.mirevo.trade.common.utils.RedisDistributedLock;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.refund.entity.OrderRefund;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundMapper;
import cn.mirevo.trade.sal.refund.dto.req.ModAccountReqDto;
import cn.mirevo.trade.sal.refund.service.OrderRefundService;
import cn.mirevo.trade.sal.refund.service.RefundPaymentService;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.utils.LoginUtils;
import java.util.Date;
import java.util.Objects;

import javax.annotation.Resource;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OrderRefundServiceImpl implements OrderRefundService {

    private static final Logger log = LoggerFactory.getLogger(OrderRefundServiceImpl.class);

    @Resource private OrderMapper orderMapper;
    @Resource private OrderRefundMapper orderRefundMapper;
    @Resource private RedisDistributedLock distributedLock;
    @Resource private RefundPaymentService refundPaymentService;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void modAccount(ModAccountReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("orderRefund modAccount, params:{}, operatorId:{}", reqDto, userInfo.getId());
        reqDto.validateParams();
        String corpId = userInfo.getCorpId();
        String refundNo = reqDto.getRefundNo();
        OrderRefund orderRefund = orderRefundMapper.selectByCorpIdAndRefundNo(corpId, refundNo);
        if(Objects.isNull(orderRefund)) {
            log.warn("根据refundNo:{}未查询到退款单", refundNo);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "退款单号不合法");
        }
        Order order = orderMapper.selectByPrimaryKey(orderRefund.getOrderId());
        String key = String.format("order_refund_payment_%s_%s", corpId, refundNo);
        distributedLock.lock(key, "", 3, 180L, 3000L);
        try {
            if(PaymentStatusEnum.FAILED.getValue() != orderRefund.getPaymentStatus()) {
                log.warn("退款单refundNo:{}退款状态不为退款失败", refundNo);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "退款状态为退款失败的退款单才能编辑账号信息");
            }
            if(NumberUtils.INTEGER_ZERO.equals(orderRefund.getIsNeedModAccount())) {
                log.warn("退款单refundNo:{}不需要编辑账号信息", refundNo);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "不能编辑该退款单账号信息");
            }
            // 更新退款单表
            orderRefund.setPaymentStatus(PaymentStatusEnum.WAIT_PAYMENT.getValue());
            orderRefund.setIsNeedModAccount(NumberUtils.INTEGER_ZERO);
            orderRefund.setFailReason("");
            orderRefund.setUpdateTime(new Date());
            orderRefund.setUpdateBy(userInfo.getId());
            orderRefund.setAccountName(reqDto.getAccountName());
            orderRefund.setBankNo(reqDto.getBankNo());
            orderRefund.setBankName(reqDto.getBankName());
            orderRefund.setAccountType(reqDto.getAccountType());
            orderRefundMapper.updateByPrimaryKey(orderRefund);
            // 同步支付中心
            RefundWayEnum refundWayEnum = RefundWayEnum.get(orderRefund.getRefundWay());
            if(RefundWayEnum.REFUND_THE_SAME_WAY.getValue() == refundWayEnum.getValue()) {
                refundPaymentService.updateTransAccountInfo(corpId,
                        orderRefund.getOrderNo(),
                        reqDto.getAccountName(), reqDto.getBankNo(), null,
                        reqDto.getAccountType(), orderRefund.getBizUnitCode(), order.getBizId(),
                        order.getSignNodeId(), reqDto.getBankName());
            }else {
                refundPaymentService.updateTransAccountInfo(corpId, null,
                        reqDto.getAccountName(), reqDto.getBankNo(),
                        RefundPaymentBusinessTypeEnum.ORDER_REFUND.getMark() + refundNo, reqDto.getAccountType(),
                        orderRefund.getBizUnitCode(), order.getBizId(), order.getSignNodeId(), reqDto.getBankName());
            }
        }finally {
            distributedLock.unlock(key);
            log.info("orderRefund modAccount unlock key:{} success", key);
        }
    }
}
