package cn.mirevo.trade.sal.refund.service;

import cn.mirevo.pay.business.event.PayEvent;
import cn.mirevo.trade.common.dto.StrIdDto;
import cn.mirevo.trade.sal.finance.dto.resp.PriceSpreadPaymentRecordRespDto;
import cn.mirevo.trade.sal.refund.dto.req.PriceSpreadAddReqDto;
import cn.mirevo.trade.sal.refund.dto.req.PriceSpreadListReqDto;
import cn.mirevo.trade.sal.refund.dto.req.PriceSpreadModReqDto;
import cn.mirevo.trade.sal.refund.dto.req.PriceSpreadPaymentRecordListReqDto;
import cn.mirevo.trade.sal.refund.dto.resp.PriceSpreadDetailRespDto;
import cn.mirevo.trade.sal.refund.dto.resp.PriceSpreadListRespDto;
import cn.mirevo.trade.sal.refund.dto.resp.RefundPriceSpreadRespDto;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.springframework.kafka.support.Acknowledgment;

/**
 * 价差退款单
 *
 */
public interface RefundPriceSpreadService {

    /**
     * 订单价差列表
     * @param dto
     * @return
     */
    List<RefundPriceSpreadRespDto> getListByOrderNo(StrIdDto dto);

    /**
     * 添加价差退款
     * @param reqDto
     */
    void add(PriceSpreadAddReqDto reqDto);

    /**
     * 列表查询
     * @param reqDto
     * @return
     */
    List<PriceSpreadListRespDto> list(PriceSpreadListReqDto reqDto);

    /**
     * 详情
     * @param idDto
     * @return
     */
    PriceSpreadDetailRespDto detail(StrIdDto idDto);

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
    void modAccount(PriceSpreadModReqDto reqDto);

    /**
     * 查询价差退款打款记录
     * @param reqDto
     * @return
     */
    List<PriceSpreadPaymentRecordRespDto> paymentRecordList(PriceSpreadPaymentRecordListReqDto reqDto);

    /**
     * 查询成功退款总金额
     * @param reqDto
     * @return
     */
    Long refundSuccessTotalAmount(PriceSpreadPaymentRecordListReqDto reqDto);

    /**
     * 导出打款记录
     * @param reqDto
     * @param request
     * @param response
     */
    void export(PriceSpreadPaymentRecordListReqDto reqDto, HttpServletRequest request, HttpServletResponse response);
    /**
     * 修改
     * @param reqDto
     */
    void mod(PriceSpreadModReqDto reqDto);

}
