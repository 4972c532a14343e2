package cn.mirevo.trade.sal.refund.service;

import cn.mirevo.pay.business.event.PayEvent;
import cn.mirevo.trade.common.dto.StrIdDto;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.refund.entity.OrderRefund;
import cn.mirevo.trade.sal.order.req.OrderAddReqDto;
import cn.mirevo.trade.sal.refund.dto.req.ConfirmPaymentReqDto;
import cn.mirevo.trade.sal.refund.dto.req.ModAccountReqDto;
import cn.mirevo.trade.sal.refund.dto.req.OrderRefundAddReqDto;
import cn.mirevo.trade.sal.refund.dto.req.OrderRefundDelReqDto;
import cn.mirevo.trade.sal.refund.dto.req.OrderRefundListReqDto;
import cn.mirevo.trade.sal.refund.dto.req.OrderRefundModReqDto;
import cn.mirevo.trade.sal.refund.dto.req.OrderRefundRecordListReqDto;
import cn.mirevo.trade.sal.refund.dto.req.RefundAmountReqDto;
import cn.mirevo.trade.sal.refund.dto.req.RefusePaymentReqDto;
import cn.mirevo.trade.sal.refund.dto.resp.OrderRefundAddRespDto;
import cn.mirevo.trade.sal.refund.dto.resp.OrderRefundDetailRespDto;
import cn.mirevo.trade.sal.refund.dto.resp.OrderRefundRecrodListRespDto;
import cn.mirevo.trade.sal.refund.dto.resp.OrderRefundRespDto;

import com.kuaike.scrm.common.dto.CurrentUserInfo;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.springframework.kafka.support.Acknowledgment;

/**
 * <p>
 * 退款订单（临时数据） 服务类
 * </p>
 *
 */
public interface OrderRefundService {

    /**
     * 是否可执行协议退款
     * @param idDto
     * @return
     */
    Boolean isCanProtocolRefund(StrIdDto idDto, Long orgId);

    /**
     * 获取应退款金额
     * @param reqDto
     * @return
     */
    Long getRefundAmount(RefundAmountReqDto reqDto);

    /**
     * 添加退款单
     * @param reqDto
     * @return
     */
    OrderRefundAddRespDto add(OrderRefundAddReqDto reqDto);


    /**
     * 退费单列表
     * @param reqDto
     * @return
     */
    List<OrderRefundRespDto> list(OrderRefundListReqDto reqDto);

    /**
     * 导出退费单列表
     * @param reqDto
     */
    void exportRefundListFile(OrderRefundListReqDto reqDto, HttpServletRequest request, HttpServletResponse response);


    /**
     * @param idDto
     * @return
     */
    OrderRefundDetailRespDto detail(StrIdDto idDto);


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

    /**
     * 查询退款打款记录
     * @param reqDto
     * @return
     */
    List<OrderRefundRecrodListRespDto> refundRecordList(OrderRefundRecordListReqDto reqDto);

    /**
     * 导出退款记录列表
     * @param reqDto
     * @param request
     * @param response
     */
    void exportRefundRecord(OrderRefundRecordListReqDto reqDto, HttpServletRequest request, HttpServletResponse response);

    /**
     * 查询退款记录总金额
     * @param reqDto
     * @return
     */
    Long queryRefundRecordAmount(OrderRefundRecordListReqDto reqDto);

    /**
     * 修改退款单
     * @param reqDto
     */
    void mod(OrderRefundModReqDto reqDto);

    /**
     * 处理学科督学考试通过
     * @param refundReqDto
     * @param order
     * @param currentUser
     * @param orderRefund
     */
    void handleExamPass(OrderRefundAddReqDto refundReqDto, Order order, CurrentUserInfo currentUser, OrderRefund orderRefund);

    /**
     * 删除退款单
     */
    void del(OrderRefundDelReqDto reqDto);

    /**
     * 发起申请退款
     * @param orderRefund
     * @param currentUser
     * @param student
     * @param order
     * @param addOrderInfo
     * @param refundMore
     */
    void applyEvent(OrderRefund orderRefund, CurrentUserInfo currentUser, Student student, Order order,
            OrderAddReqDto addOrderInfo, String refundMore);
}
