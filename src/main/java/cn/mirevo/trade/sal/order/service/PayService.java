/*
 * Declares payment record operations. These cover starting, cancelling and polling a payment,
 * closing records not paid by a given time, building records for protocol transfers and history
 * refunds, listing, summing and exporting records, and editing a record's pay time, channel or
 * entry node. Three handlers take a PayMessageDto together with its Kafka ConsumerRecord and
 * Acknowledgment, so each is handed the means to acknowledge its message. getPaySetting resolves a
 * payment configuration from corp, biz, biz unit, sign node and company tag.
 */
package cn.mirevo.trade.sal.order.service;

import cn.mirevo.pay.business.dto.vo.PayMessageDto;
import cn.mirevo.trade.common.dto.IdDto;
import cn.mirevo.trade.dal.common.entity.PaySetting;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.PayRecord;
import cn.mirevo.trade.dal.refund.entity.OrderRefund;
import cn.mirevo.trade.sal.order.dto.PayRecordDto;
import cn.mirevo.trade.sal.order.req.ModEntryNodeReqDto;
import cn.mirevo.trade.sal.order.req.ModPayChannelReqDto;
import cn.mirevo.trade.sal.order.req.ModPayTimeReqDto;
import cn.mirevo.trade.sal.order.req.PayRecordListReqDto;
import cn.mirevo.trade.sal.order.req.PayRequestReqDto;
import cn.mirevo.trade.sal.order.resp.PayRecordListRespDto;
import com.kuaike.common.dto.resp.IdAndNameDto;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.springframework.kafka.support.Acknowledgment;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.util.Date;
import java.util.List;

/**
 * 支付
 */
public interface PayService {

    IdAndNameDto cancel(IdDto reqDto, Long userId);

    PayRecord pay(PayRequestReqDto reqDto);

    IdAndNameDto getPayStatus(IdDto reqDto);

    void closeOverTimeNotPayRecords(Date now);

    String getCorpIdByAppId(String appId);

    /**
     * businessDataId and businessType together pick the owner of the records;
     * OrderServiceImpl.detail passes the order id with PayRecordBusinessTypeEnum.ORDER.
     */
    List<PayRecordDto> getPayRecordDtos(String corpId, Long businessDataId, Integer businessType);

    /**
     * 获取支付配置
     */
    PaySetting getPaySetting(String corpId, Long bizId, String bizUnitCode, Long signNodeId, String companyTag);

    PayRecord handleRefundAmountToHistoryOrder(Long orderId, Long paidAmount, CurrentUserInfo userInfo, String orderNo);

    void handlePaidMsg(PayMessageDto payMessageDto, ConsumerRecord consumerRecord, Acknowledgment ack);

    void handleRefundMsg(PayMessageDto payMessageDto, ConsumerRecord consumerRecord, Acknowledgment ack);

    void handleTransMsg(PayMessageDto payMessageDto, ConsumerRecord consumerRecord, Acknowledgment ack);

    void syncToCustomerOrderStatus(Order order, Integer refundStatus, OrderRefund orderRefund);

    List<PayRecordListRespDto> list(PayRecordListReqDto reqDto);

    Long queryPayRecordAmount(PayRecordListReqDto reqDto);

    /**
     * 构建协议转单支付记录
     */
    PayRecord buildProtocolTransPayRecord(Long bizId, String corpId, String orderNo);

    void export(PayRecordListReqDto reqDto, HttpServletRequest request, HttpServletResponse response);

    void modPayTime(ModPayTimeReqDto reqDto);

    /**
     * 修改支付收入表中的入口 id
     */
    void modEntryNodeId(ModEntryNodeReqDto reqDto);

    void modPayChannel(ModPayChannelReqDto reqDto);

    Long getSignNodeId(Integer businessType, Long businessDataId);
}
