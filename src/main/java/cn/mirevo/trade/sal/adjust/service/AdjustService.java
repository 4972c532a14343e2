package cn.mirevo.trade.sal.adjust.service;

import cn.mirevo.pay.business.event.PayEvent;
import cn.mirevo.trade.dal.order.entity.PayRecord;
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
import cn.mirevo.trade.sal.order.req.PayRequestReqDto;

import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.springframework.kafka.support.Acknowledgment;

/**
 * Service for order adjustment requests that add a supplementary payment or a refund adjustment:
 * amount limits, creation, listing, editing, deletion, approval status and payment. The interface
 * has two entry points: calls from the request layer and handlePayEvent, which is fed from a Kafka
 * consumer. handlePayEvent receives the spring-kafka Acknowledgment, so under manual
 * acknowledgment the implementation decides when the offset is committed. A record that is never
 * acknowledged can be delivered again, so event handling should tolerate seeing the same payment
 * event more than once.
 */
public interface AdjustService {

    /**
     * 获取补交收款/退款最大可付金额
     * @param reqDto 入参
     * @return 金额
     */
    AdjustAmountRspDto getMaxPayAndRefundAmount(AdjustAmountReqDto reqDto);

    /**
     * 添加订单/订单退款调整申请单
     * @param reqDto 入参
     * @return 出参
     */
    AdjustAddRespDto add(AdjustAddReqDto reqDto);

    /**
     * 补交收款列表
     * @param reqDto 入参
     * @return 补交收款列表
     */
    List<AdjustListRespDto> adjustPayList(AdjustListReqDto reqDto);

    /**
     * 退款调整记录
     * @param reqDto 入参
     * @return 退款调整记录
     */
    List<AdjustListRespDto> adjustRefundList(AdjustListReqDto reqDto);

    /**
     * 修改账户信息
     * @param reqDto 入参
     */
    void modAccount(AdjustAccountModeReqDto reqDto);

    /**
     * 补交收款操作
     * @param reqDto 入参
     * @return 支付记录
     */
    PayRecord pay(PayRequestReqDto reqDto);

    /**
     * 获取退款信息
     * @param adjustNo 退款申请单号
     * @return 退款信息
     */
    AdjustQueryAmountRespDto queryAmount(String adjustNo);

    /**
     * 审批详情
     * 1. 基础信息不变
     * 2. 前置追回订单信息：单个信息，包含金额、订单号等
     * 3. 子订单退款信息：多个信息，包含金额、退款订单号等
     * 4. 汇总信息：前置追回合计、退款合计、预计付款合计、退款合计合并；
     * @param adjustNo 审批单号
     * @return 审批详情
     */
    AdjustDetailRespDto detail(String adjustNo);

    /**
     * 修改审批单
     * 修改子订单信息中的退款金额，并修改主订单中的金额，
     * 对应的追回手续费等信息，也都需要重新计算
     * @param reqDto 入参
     */
    void mod(AdjustModReqDto reqDto);

    /**
     * 删除审批记录
     * @param adjustNo 审批单号
     */
    void del(String adjustNo);

    /**
     * 查询该订单已经在审批中或者审批通过的记录
     * @param orderNo 订单编号
     * @return 审批记录列表
     */
    List<AdjustListRespDto> queryByOrderNo(String orderNo);

    /**
     * 查询该退款订单已经在审批中或者审批通过的记录
     * @param orderRefundNo 退款订单
     * @return 审批记录列表
     */
    List<AdjustListRespDto> queryByOrderRefundNo(String orderRefundNo);

    /**
     * 更新审批状态
     *
     * @param adjustNo 审批单号
     * @param approveStatus 审批状态
     * @param payStatus 支付状态
     */
    void updateApproveStatus(String adjustNo, String approveStatus, Integer payStatus);

    /**
     * 处理支付事件消息
     */
    void handlePayEvent(String topic, ConsumerRecord record, Acknowledgment ack, PayEvent payEvent);
}
