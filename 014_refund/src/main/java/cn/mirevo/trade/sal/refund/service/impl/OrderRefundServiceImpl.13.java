package cn.mirevo.trade.sal.refund.service.impl;
import cn.mirevo.pay.business.dto.response.BaseResponse;
import cn.mirevo.pay.business.event.PayEvent;
import cn.mirevo.pay.business.service.PayInnerCertService;
import cn.mirevo.trade.common.enums.PayRecordBusinessTypeEnum;
import cn.mirevo.trade.common.enums.PayStatusEnum;
import cn.mirevo.trade.common.enums.PaymentStatusEnum;
import cn.mirevo.trade.common.enums.RefundPaymentBusinessTypeEnum;
import cn.mirevo.trade.common.enums.RefundStatusEnum;
import cn.mirevo.trade.common.enums.RefundTransferEnum;
import cn.mirevo.trade.common.enums.RefundTypeEnum;
import cn.mirevo.trade.common.enums.RefundWayEnum;
import cn.mirevo.trade.common.utils.DownloadUtils;
import cn.mirevo.trade.common.utils.RedisDistributedLock;
import cn.mirevo.trade.dal.common.entity.PaySetting;
import cn.mirevo.trade.dal.common.mapper.PaySettingMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.PayRecord;
import cn.mirevo.trade.dal.order.mapper.OrderForDiscountMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.PayRecordMapper;
import cn.mirevo.trade.dal.refund.entity.OrderRefund;
import cn.mirevo.trade.dal.refund.entity.RefundPaymentDetail;
import cn.mirevo.trade.dal.refund.entity.RefundToHistoryOrder;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundMapper;
import cn.mirevo.trade.dal.refund.mapper.RefundPaymentDetailMapper;
import cn.mirevo.trade.dal.refund.mapper.RefundToHistoryOrderMapper;
import cn.mirevo.trade.sal.finance.service.FinanceService;
import cn.mirevo.trade.sal.order.service.OrderService;
import cn.mirevo.trade.sal.order.service.PayService;
import cn.mirevo.trade.sal.refund.dto.req.OrderRefundAddReqDto;
import cn.mirevo.trade.sal.refund.service.OrderRefundService;
import cn.mirevo.wework.sdk.api.WwMaterialApi;
import cn.mirevo.wework.sdk.entity.material.UploadMaterialResult;
import com.google.common.collect.Lists;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.service.ScrmRemindService;
import com.kuaike.scrm.common.service.ScrmUserService;

import java.io.File;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class OrderRefundServiceImpl implements OrderRefundService {
    @Resource
    private OrderMapper orderMapper;
    @Resource
    private PayRecordMapper payRecordMapper;
    @Resource
    private OrderRefundMapper orderRefundMapper;
    @Resource
    private OrderForDiscountMapper orderForDiscountMapper;
    @Resource
    private PaySettingMapper paySettingMapper;
    @Resource
    private RefundToHistoryOrderMapper refundToHistoryOrderMapper;
    @Resource
    private OrderService orderService;
    @Resource
    private RedisDistributedLock distributedLock;
    @Resource
    private ScrmUserService scrmUserService;
    @Resource
    private FinanceService financeService;
    @Resource
    private PayInnerCertService payInnerCertService;
    @Resource
    private PayService payService;
    @Resource
    private RefundPaymentDetailMapper refundPaymentDetailMapper;
    @Resource
    private WwMaterialApi mediaApi;
    @Autowired
    private ScrmRemindService scrmRemindService;
    /**
     * 转账修改账户退款事件
     */
    private void handleRefundTransWrongAccountEvent(String refundNo, String refuseReason) {
        log.info("handleRefundTransWrongAccountEvent,refundNo:{}", refundNo);
        OrderRefund orderRefund = orderRefundMapper.selectByRefundNo(refundNo);
        if (Objects.isNull(orderRefund)) {
            log.warn("根据refundNo:{}未查询到课程订单退款单", refundNo);
            return;
        }
        if (PaymentStatusEnum.COMPLETED_PAYMENT.getValue() == orderRefund.getPaymentStatus()) {
            log.warn("退款单:{}的退款状态为已退款，放弃处理", refundNo);
            return;
        }
        // 推送百家云提醒
        String target = scrmUserService.getWeworkUserIdByUserId(orderRefund.getCreateBy());
        try {
            scrmRemindService.sendMsg(orderRefund.getCorpId(), target, MessageFormat.format(REFUND_FAILED_REMIND_STR[0], refundNo, refuseReason));
        } catch (Exception e) {
            log.error("remindForWaitPayOrder: 推送百家云提醒失败，e:", e);
        }
        orderRefund.setIsNeedModAccount(NumberUtils.INTEGER_ONE);
        orderRefund.setFailReason(refuseReason);
        orderRefund.setPaymentStatus(PaymentStatusEnum.FAILED.getValue());
        orderRefund.setUpdateTime(new Date());
        orderRefundMapper.updateByPrimaryKey(orderRefund);
    }
    private int getRefundWay(String corpId, OrderRefundAddReqDto reqDto, Order order) {
        if (Objects.nonNull(reqDto.getRefundWay())) {
            return reqDto.getRefundWay();
        }
        Long onlinePaidAmount = payRecordMapper.getOnlinePaidAmountByParams(corpId, order.getId(),
                PayRecordBusinessTypeEnum.ORDER.getValue());
        if (Objects.isNull(onlinePaidAmount)) {
            onlinePaidAmount = 0L;
        }
        if (reqDto.getRefundAmount() > onlinePaidAmount) {
            return RefundWayEnum.TRANSFER.getValue();
        }
        return RefundWayEnum.REFUND_THE_SAME_WAY.getValue();
    }
    private void checkAndSaveAppId(String corpId, Long bizId) {
        //查询如果本地已经存在该企业的appId，则直接返回
        PaySetting paySetting = paySettingMapper.selectByCorpId(corpId);
        if (Objects.nonNull(paySetting)) {
            return;
        }
        BaseResponse<String> baseResponse;
        try {
            baseResponse = payInnerCertService.queryAppId(corpId);
            log.info("corpId:{}, baseResponse:{}", corpId, baseResponse);
        } catch (Exception ex) {
            log.error("根据corpId:{}调用支付支付中心获取appId接口发生异常:", corpId, ex);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "系统开小差了，请稍后重试");
        }
        if (!baseResponse.isSuccess()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, baseResponse.getMsg());
        }
        if (StringUtils.isBlank(baseResponse.getData())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前商户还未开通支付系统");
        }
        // 获取到appId后存储到本地数据库中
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
        paySettingMapper.insertOrIgnore(paySetting);
    }
    /**
     * 退款完成事件
     */
    private void handleMarkRefundSuccessEvent(String refundNo, PayEvent payEvent) {
        log.info("handleMarkRefundSuccessEvent, refundNo:{}", refundNo);
        distributedLock.lock(refundNo, "", 3, 3 * 60, 3000);
        try {
            OrderRefund orderRefund = orderRefundMapper.selectByRefundNo(refundNo);
            if (orderRefund == null) {
                log.warn("根据refundNo:{}未查询到订单退款单", refundNo);
                return;
            }
            if (PaymentStatusEnum.COMPLETED_PAYMENT.getValue() == orderRefund.getPaymentStatus()) {
                log.warn("订单退款单打款状态已经为已打款, 放弃处理");
                return;
            }
            // 更新优惠订单的可见状态并上报收入数据
            if (Objects.nonNull(orderRefund.getOrderForDiscountId())
                &&  orderRefund.getOrderForDiscountId() > NumberUtils.LONG_ZERO) {
                orderForDiscountMapper.updateIsVisibleById(orderRefund.getOrderForDiscountId());
                financeService.handleDiscountPayReport(orderRefund.getOrderForDiscountId());
            }
            // 更新退款单为已打款
            orderRefundMapper.updatePaymentStatus(PaymentStatusEnum.COMPLETED_PAYMENT.getValue(), null,
                    NumberUtils.LONG_MINUS_ONE, orderRefund.getId());
            // 更新订单退款状态
            Order order = orderMapper.selectByCode(orderRefund.getCorpId(), orderRefund.getOrderNo());
            int refundStatus = RefundStatusEnum.REFUNDED.getValue();
            // 如果已打款且为转账退款，则设置订单为已转账
            if (RefundTypeEnum.isTransfer(orderRefund.getRefundType())) {
                refundStatus = RefundStatusEnum.TRANSFERRED.getValue();
            }
            log.info("更新订单的退转状态：【{}】，【{}】", order.getOrderNo(), refundStatus);
            orderService.updateRefundStatus(order, refundStatus, NumberUtils.LONG_MINUS_ONE);
            Long bizId = orderRefund.getBizId();
            String corpId = orderRefund.getCorpId();
            Integer businessDataType = RefundPaymentBusinessTypeEnum.ORDER_REFUND.getValue();
            Long businessDataId = orderRefund.getId();

            // 同步【订单退款信息】到客户中心
            try {
                payService.syncToCustomerOrderStatus(order, refundStatus, orderRefund);
            } catch (Exception e) {
                log.error("同步[订单退款信息]到客户中心异常,orderRefundId:{}", orderRefund.getId(), e);
            }

            // 记录退款流水信息（供给财务服务）
            List<RefundPaymentDetail> refundPaymentDetails = Lists.newArrayList();
            RefundPaymentDetail refundPaymentDetail = new RefundPaymentDetail();
            refundPaymentDetails.add(refundPaymentDetail);

            refundPaymentDetail.setBizId(bizId);
            refundPaymentDetail.setCorpId(corpId);
            refundPaymentDetail.setBusinessDataType(businessDataType);
            refundPaymentDetail.setBusinessDataId(businessDataId);
            refundPaymentDetail.setBizRefundNum(orderRefund.getRefundNo());
            refundPaymentDetail.setRefundAmount(orderRefund.getRefundAmount());
            refundPaymentDetail.setRequestId(payEvent.getUniqueId());
            refundPaymentDetail.setChannelTypeName("线下退款");
            refundPaymentDetail.setRefundSuccessTime(payEvent.getEventTime());
            refundPaymentDetail.setOrderNum(order.getOrderNo());
            refundPaymentDetail.setOutOrderNum(order.getOrderNo());
            refundPaymentDetail.setRefundNum(orderRefund.getRefundNo());
            refundPaymentDetail.setCreateBy(NumberUtils.LONG_MINUS_ONE);
            refundPaymentDetail.setCreateTime(new Date());
            refundPaymentDetailMapper.batchInsert(refundPaymentDetails);
            // 上报订单退款到财务收支服务
            financeService.handleOrderRefundReport(order, orderRefund, refundPaymentDetails);
            // 转入历史订单处理逻辑
            if (RefundTransferEnum.TRANSFER_2_OLD_ORDER.getValue() == orderRefund.getRefundTransfer()) {
                List<RefundToHistoryOrder> refundToHistoryOrderList =
                        refundToHistoryOrderMapper.selectByOrderRefundId(orderRefund.getId());
                for (RefundToHistoryOrder refundToHistoryOrder : refundToHistoryOrderList) {
                    PayRecord payRecord = payRecordMapper.selectByPrimaryKey(refundToHistoryOrder.getPayRecordId());
                    // 更新支付记录已支付
                    payRecordMapper.updateStatusById(PayStatusEnum.PAID.getValue(), payRecord.getId());
                    payRecord.setUpdateTime(new Date());
                    // 处理实际的支付成功逻辑
                    orderService.handlePaySucceed(payRecord);
                }
            }
        } finally {
            distributedLock.unlock(refundNo);
        }
    }
    /**
     * 将链接转为素材id
     */
    private String getMediaId(String token, String url, String type) {
        log.info("getMediaId, url:{}, type:{}", url, type);
        try {
            File file = DownloadUtils.loadFile(url, null);
            UploadMaterialResult resp = mediaApi.uploadMaterial(token, type, file);
            return resp.getMediaId();
        } catch (Exception ex) {
            log.error("上传素材到企微发生异常:", ex);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "上传素材到企微失败");
        }
    }
}
