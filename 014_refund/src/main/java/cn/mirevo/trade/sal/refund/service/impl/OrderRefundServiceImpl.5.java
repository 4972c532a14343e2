package cn.mirevo.trade.sal.refund.service.impl;

import cn.mirevo.pay.business.dto.vo.ApproveResult;
import cn.mirevo.pay.business.dto.vo.TransWrongAccountDto;
import cn.mirevo.pay.business.enums.PayEventType;
import cn.mirevo.pay.business.event.PayEvent;
import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.PayStatusEnum;
import cn.mirevo.trade.common.enums.PaymentStatusEnum;
import cn.mirevo.trade.common.enums.RefundPaymentBusinessTypeEnum;
import cn.mirevo.trade.common.enums.RefundStatusEnum;
import cn.mirevo.trade.common.enums.RefundTransferEnum;
import cn.mirevo.trade.common.enums.RefundWayEnum;
import cn.mirevo.trade.common.utils.RedisDistributedLock;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourseScore;
import cn.mirevo.trade.dal.order.entity.OrderRefundScore;
import cn.mirevo.trade.dal.order.entity.PayRecord;
import cn.mirevo.trade.dal.order.mapper.OrderCourseScoreMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.OrderRefundScoreMapper;
import cn.mirevo.trade.dal.order.mapper.PayRecordMapper;
import cn.mirevo.trade.dal.refund.entity.OrderRefund;
import cn.mirevo.trade.dal.refund.entity.RefundPaymentDetail;
import cn.mirevo.trade.dal.refund.entity.RefundToHistoryOrder;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundMapper;
import cn.mirevo.trade.dal.refund.mapper.RefundToHistoryOrderMapper;
import cn.mirevo.trade.sal.finance.service.FinanceService;
import cn.mirevo.trade.sal.order.service.OrderService;
import cn.mirevo.trade.sal.order.service.ScoreService;
import cn.mirevo.trade.sal.refund.dto.RefundOrTransDto;
import cn.mirevo.trade.sal.refund.dto.req.ConfirmPaymentReqDto;
import cn.mirevo.trade.sal.refund.dto.req.RefusePaymentReqDto;
import cn.mirevo.trade.sal.refund.service.OrderRefundService;
import cn.mirevo.trade.sal.refund.service.RefundPaymentService;
import com.google.common.collect.Lists;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.scrm.common.service.ScrmRemindService;
import com.kuaike.scrm.common.service.ScrmUserService;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 订单退款
 */
@Service
public class OrderRefundServiceImpl implements OrderRefundService {

    private static final Logger log = LoggerFactory.getLogger(OrderRefundServiceImpl.class);

    @Resource
    private OrderMapper orderMapper;
    @Resource
    private PayRecordMapper payRecordMapper;
    @Resource
    private OrderRefundMapper orderRefundMapper;
    @Resource
    private RefundToHistoryOrderMapper refundToHistoryOrderMapper;
    @Resource
    private OrderService orderService;

    @Resource
    private RedisDistributedLock distributedLock;
    @Resource
    private ScrmUserService scrmUserService;
    @Resource
    private RefundPaymentService refundPaymentService;
    @Resource
    private FinanceService financeService;
    @Autowired
    private ScoreService scoreService;
    @Resource
    private OrderCourseScoreMapper orderCourseScoreMapper;
    @Resource
    private OrderRefundScoreMapper orderRefundScoreMapper;
    @Autowired
    private ScrmRemindService scrmRemindService;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void confirmPayment(ConfirmPaymentReqDto reqDto) {
        log.info("confirmPayment,params:{}", reqDto);
        String corpId = reqDto.getCorpId();
        String refundNo = reqDto.getRefundNo();

        String key = String.format("order_refund_payment_%s_%s", corpId, refundNo);
        distributedLock.lock(key, "", 3, 3 * 60L, 3 * 1000L);
        try {
            OrderRefund orderRefund = orderRefundMapper.selectByCorpIdAndRefundNo(corpId, refundNo);
            if (Objects.isNull(orderRefund)) {
                log.warn("根据corpId:{}, refundNo:{}未查询订单退款单记录", corpId, refundNo);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "退款单不存在");
            }
            if (!NumberUtils.INTEGER_ZERO.equals(orderRefund.getPaymentStatus())) {
                log.warn("退款单refundNo:{}的打款状态为:{}，已发起过退款操作", refundNo, orderRefund.getPaymentStatus());
                return;
            }
            RefundOrTransDto refundOrTransDto = new RefundOrTransDto();
            refundOrTransDto.setBizId(reqDto.getBizId());
            refundOrTransDto.setCorpId(corpId);
            //系统退款
            refundOrTransDto.setUserId(NumberUtils.LONG_MINUS_ONE);
            refundOrTransDto.setBusinessType(RefundPaymentBusinessTypeEnum.ORDER_REFUND.getValue());
            refundOrTransDto.setBusinessDataId(orderRefund.getId());
            refundOrTransDto.setBizRefundNo(RefundPaymentBusinessTypeEnum.ORDER_REFUND.getMark() + orderRefund.getRefundNo());
            refundOrTransDto.setOrderNo(orderRefund.getOrderNo());

            refundOrTransDto.setRefundAmount(orderRefund.getRefundAmount());
            refundOrTransDto.setRefundReason(orderRefund.getRefundReason());
            refundOrTransDto.setAccountType(orderRefund.getAccountType());
            refundOrTransDto.setRecAccNo(orderRefund.getBankNo());
            refundOrTransDto.setRecAccName(orderRefund.getAccountName());
            refundOrTransDto.setBankName(orderRefund.getBankName());
            RefundWayEnum refundWayEnum = RefundWayEnum.get(orderRefund.getRefundWay());
            log.info("课程订单退款单refundNo:{}退款方式为:{}", orderRefund.getRefundNo(), refundWayEnum.getDesc());
            if (RefundWayEnum.REFUND_THE_SAME_WAY.getValue() == refundWayEnum.getValue()) {
                refundPaymentService.refundOrTrans(refundOrTransDto, orderRefund.getBizUnitCode());
            } else {
                refundPaymentService.trans(refundOrTransDto, orderRefund.getBizUnitCode());
            }

            orderRefundMapper.updatePaymentStatus(PaymentStatusEnum.WAIT_PAYMENT.getValue(), null, NumberUtils.LONG_MINUS_ONE, orderRefund.getId());
        } finally {
            distributedLock.unlock(key);
            log.info("orderRefund confirmPayment unlock key:{} success", key);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void refusePayment(RefusePaymentReqDto reqDto) {
        log.info("refusePayment,params:{}", reqDto);
        reqDto.validateParams();

        OrderRefund orderRefund = orderRefundMapper.selectByRefundNo(reqDto.getRefundNo());
        if (Objects.isNull(orderRefund)) {
            log.warn("根据refundNo:{}未查询到订单退款单记录", reqDto.getRefundNo());
            return;
        }
        String corpId = orderRefund.getCorpId();
        String refundNo = reqDto.getRefundNo();
        String key = String.format("order_refund_payment_%s_%s", corpId, refundNo);
        distributedLock.lock(key, "", 3, 3 * 60L, 3 * 1000L);
        try {
            if (PaymentStatusEnum.WAIT_PAYMENT.getValue() != orderRefund.getPaymentStatus()) {
                log.warn("退款单refundNo:{}的打款状态为:{}", refundNo, orderRefund.getPaymentStatus());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "待打款的退款单才能拒绝打款");
            }
            orderRefundMapper.updatePaymentStatus(PaymentStatusEnum.REFUSED_PAYMENT.getValue(), reqDto.getRefuseReason(),
                    NumberUtils.LONG_MINUS_ONE, orderRefund.getId());

            Order order = orderMapper.selectByCode(corpId, orderRefund.getOrderNo());
            orderService.updateRefundStatus(order, RefundStatusEnum.NONE.getValue(), NumberUtils.LONG_MINUS_ONE);

            // 退款转到历史订单的续费订单单独处理
            if (RefundTransferEnum.TRANSFER_2_OLD_ORDER.getValue() == orderRefund.getRefundTransfer()) {
                List<RefundToHistoryOrder> refundToHistoryOrderList = this.refundToHistoryOrderMapper.selectByOrderRefundId(orderRefund.getId());
                for (RefundToHistoryOrder refundToHistoryOrder : refundToHistoryOrderList) {
                    payRecordMapper.updateStatusById(PayStatusEnum.CANCELED.getValue(), refundToHistoryOrder.getPayRecordId());
                }
            }
        } finally {
            distributedLock.unlock(key);
            log.info("refusePayment unlock key:{} success", key);
        }
    }

    @Override
    @Transactional
    public void updateApproveStatus(String corpId, String spNo, Integer spStatus) {
        log.info("updateApproveStatus,corpId:{},spNo:{},spStatus:{}", corpId, spNo, spStatus);

        OrderRefund orderRefund = this.orderRefundMapper.selectByCorpIdAndSpNo(corpId, spNo);
        if (Objects.isNull(orderRefund)) {
            log.info("根据corpId:{}, spNo:{}未查询到记录", corpId, spNo);
            return;
        }

        // 回退审批
        if (!(orderRefund.getApproveStatus() == null || orderRefund.getApproveStatus() < spStatus)) {
            log.info("refund approve status rollback spNO: {} from: {} to: {}",
                    spNo, orderRefund.getApproveStatus(), spStatus);
            return ;
        }

        // 同步更新审批状态
        orderRefund.setApproveStatus(spStatus);
        orderRefund.setApproveTime(new Date());

        // 查询是否关联积分
        OrderRefundScore orderRefundScore = orderRefundScoreMapper
                .queryByRefundNo(corpId, orderRefund.getRefundNo());

        if (orderRefundScore != null) {
            log.info("refund approve status update score spNO: {} scoreId: {} spStatus: {}",
                    spNo, orderRefundScore.getScoreId(), spStatus);

            OrderCourseScore orderCourseScore = orderCourseScoreMapper
                    .selectByPrimaryKey(orderRefundScore.getScoreId());

            // 积分审批状态只前进，不回退
            if (orderCourseScore != null && spStatus > orderCourseScore.getApproveStatus()) {
                orderCourseScore.setApproveStatus(spStatus);
                orderCourseScore.setUpdateTime(new Date());
                orderCourseScoreMapper.updateByPrimaryKey(orderCourseScore);

                // 更新积分的审批状态
                if (ApproveStatusEnum.PASSED.getValue() == spStatus) {
                    scoreService.updateApproveStatus(corpId, orderCourseScore.getApproveNo(), spStatus);
                }
            }
        }

        this.orderRefundMapper.updateByPrimaryKey(orderRefund);
        log.info("refund approve status update orderRefund: {} spStatus: {}", spNo, spStatus);



        // 审批通过-送退
        if (ApproveStatusEnum.PASSED.getValue() == spStatus) {
            //无退款金额进行退款审批到账
            List<RefundPaymentDetail> refundPaymentDetails;
            if (orderRefund.getRefundAmount() == 0) {
                Order order = orderMapper.selectById(orderRefund.getCorpId(), orderRefund.getOrderId());
                //退转课和转历史订单单独处理
                if (RefundTransferEnum.TRANSFER_COURSE.getValue() == orderRefund.getRefundTransfer()
                        || RefundTransferEnum.TRANSFER_2_OLD_ORDER.getValue() == orderRefund.getRefundTransfer()) {
                    orderService.updateRefundStatus(order, RefundStatusEnum.TRANSFERRED.getValue(), order.getUpdateBy());
                } else if (orderRefund.getRefundTransfer() == RefundTransferEnum.ONLY_REFUND.getValue()) {
                    orderService.updateRefundStatus(order, RefundStatusEnum.REFUNDED.getValue(), order.getUpdateBy());
                }
                orderRefundMapper.updatePaymentStatus(PaymentStatusEnum.COMPLETED_PAYMENT.getValue(), null, NumberUtils.LONG_MINUS_ONE, orderRefund.getId());
                //生成一条金额为0的支付渠道现金的记录用于报表
                refundPaymentDetails = Lists.newArrayList();
                RefundPaymentDetail refundPaymentDetail = new RefundPaymentDetail();
                refundPaymentDetail.setRefundAmount(NumberUtils.LONG_ZERO);
                refundPaymentDetail.setChannelTypeName("现金");
                refundPaymentDetails.add(refundPaymentDetail);
                financeService.handleOrderRefundReport(order, orderRefund, refundPaymentDetails);

                // 同步订单和支付记录到客户中心
                try {
                    this.syncToCustomerOrder(orderRefund, order, orderRefund.getRefundTransfer());
                } catch (Exception exception) {
                    log.error("同步[订单和支付记录]到客户中心异常,orderRefundId:{}", orderRefund.getId(), exception);
                }

                // 退款转到历史订单的金额为0的续费订单
                if (RefundTransferEnum.TRANSFER_2_OLD_ORDER.getValue() == orderRefund.getRefundTransfer()) {
                    List<RefundToHistoryOrder> refundToHistoryOrderList = this.refundToHistoryOrderMapper.selectByOrderRefundId(orderRefund.getId());
                    for (RefundToHistoryOrder refundToHistoryOrder : refundToHistoryOrderList) {
                        PayRecord payRecord = (PayRecord)this.payRecordMapper.selectByPrimaryKey(refundToHistoryOrder.getPayRecordId());
                        this.payRecordMapper.updateStatusById(PayStatusEnum.PAID.getValue(), refundToHistoryOrder.getPayRecordId());
                        payRecord.setUpdateTime(new Date());
                        // 走续费支付记录
                        this.orderService.handlePaySucceed(payRecord);
                    }
                }
            } else {
                ConfirmPaymentReqDto confirmPaymentReqDto = new ConfirmPaymentReqDto();
                confirmPaymentReqDto.setBizId(orderRefund.getBizId());
                confirmPaymentReqDto.setCorpId(orderRefund.getCorpId());
                confirmPaymentReqDto.setRefundNo(orderRefund.getRefundNo());
                this.confirmPayment(confirmPaymentReqDto);
            }
        }

        // 审核拒绝-送退/审批撤销-送退
        if (ApproveStatusEnum.REFUSED.getValue() == spStatus || ApproveStatusEnum.UNDO.getValue() == spStatus) {
            Order order = this.orderMapper.selectById(orderRefund.getCorpId(), orderRefund.getOrderId());
            if (Objects.nonNull(order)) {
                this.orderService.updateRefundStatus(order, RefundStatusEnum.NONE.getValue(), order.getUpdateBy());
            }
            // 退款转到历史订单的续费订单单独处理
            if (RefundTransferEnum.TRANSFER_2_OLD_ORDER.getValue() == orderRefund.getRefundTransfer()) {
                List<RefundToHistoryOrder> refundToHistoryOrderList = this.refundToHistoryOrderMapper.selectByOrderRefundId(orderRefund.getId());
                for (RefundToHistoryOrder refundToHistoryOrder : refundToHistoryOrderList) {
                    this.payRecordMapper.updateStatusById(PayStatusEnum.CANCELED.getValue(), refundToHistoryOrder.getPayRecordId());
                }
            }
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void handlePayEvent(String refundNo, ConsumerRecord consumerRecord, Acknowledgment ack, PayEvent payEvent) {
        log.info("orderRefund handlePayEvent refundNo:{}, payEvent:{}", refundNo, payEvent);
        PayEventType payEventType = PayEventType.getByType(payEvent.getEventType());
        String body = payEvent.getBody();
        //拒绝原因默认取事件描述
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
                    } catch (Exception e) {
                        log.error("body:{}转换成TransWrongAccountDto发生异常:", body, e);
                    }
                }
                handleRefundTransWrongAccountEvent(refundNo, refuseReason);
                break;
            case RefundAuditReject:
            case TransAuditReject:
                OrderRefund orderRefund = orderRefundMapper.selectByRefundNo(refundNo);
                String target = scrmUserService.getWeworkUserIdByUserId(orderRefund.getCreateBy());
                if (StringUtils.isNotBlank(body)) {
                    try {
                        ApproveResult approveResult = JacksonUtil.str2Obj(body, ApproveResult.class);
                        if (StringUtils.isNotBlank(approveResult.getRemark())) {
                            refuseReason = approveResult.getRemark();
                        }
                        scrmRemindService.sendMsg(orderRefund.getCorpId(), target,MessageFormat.format(REFUND_FAILED_REMIND_STR[0], refundNo, refuseReason));
                    } catch (Exception e) {
                        log.error("body:{}转换成ApproveResult发生异常:", body, e);
                    }
                }
                RefusePaymentReqDto refusePaymentReqDto = new RefusePaymentReqDto();
                refusePaymentReqDto.setRefundNo(refundNo);
                refusePaymentReqDto.setRefuseReason(refuseReason);
                refusePayment(refusePaymentReqDto);
                break;
            case RefundMarkDeal:
            case TransMarkDeal:
                handleRefundAuditPassEvent(refundNo);
                handleMarkRefundSuccessEvent(refundNo, payEvent);
                break;
            default:
                break;
        }
    }

}
