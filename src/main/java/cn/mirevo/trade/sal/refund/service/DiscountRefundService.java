package cn.mirevo.trade.sal.refund.service;

import cn.mirevo.pay.business.event.PayEvent;
import cn.mirevo.trade.common.dto.StrIdDto;
import cn.mirevo.trade.sal.refund.dto.req.ConfirmPaymentReqDto;
import cn.mirevo.trade.sal.refund.dto.req.DiscountRefundAddReqDto;
import cn.mirevo.trade.sal.refund.dto.req.DiscountRefundListReqDto;
import cn.mirevo.trade.sal.refund.dto.req.ModAccountReqDto;
import cn.mirevo.trade.sal.refund.dto.req.RefusePaymentReqDto;
import cn.mirevo.trade.sal.refund.dto.resp.DiscountRefundDetailRespDto;
import cn.mirevo.trade.sal.refund.dto.resp.DiscountRefundRespDto;

import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.springframework.kafka.support.Acknowledgment;

/**
 * 优惠退工单
 *
 */
public interface DiscountRefundService {

    /**
     * 优惠退款列表
     * @param reqDto
     * @return
     */
    List<DiscountRefundRespDto> list(DiscountRefundListReqDto reqDto);

    /**
     * 新增优惠退款单
     * @param reqDto
     */
    void add(DiscountRefundAddReqDto reqDto);

    /**
     * 优惠退款详情
     * @param idDto
     * @return
     */
    DiscountRefundDetailRespDto detail(StrIdDto idDto);

    /**
     * 同意打款
     * @param reqDto
     */
    void confirmPayment(ConfirmPaymentReqDto reqDto);

    /**
     * 拒绝打款
     * @param reqDto
     */
    void refusePayment(RefusePaymentReqDto reqDto);

    /**
     * 更新审核状态
     * @param bizId
     * @param userId
     * @param approveStatus
     */
    void updateApproveStatus(String bizId, String userId, Integer approveStatus);


    /**
     * 处理收款事件
     * @param topic
     * @param consumerRecord
     * @param acknowledgment
     * @param payEvent
     */
    void handlePayEvent(String topic, ConsumerRecord consumerRecord, Acknowledgment acknowledgment, PayEvent payEvent);

    /**
     * 更改收款账号
     * @param reqDto
     */
    void modAccount(ModAccountReqDto reqDto);
}
