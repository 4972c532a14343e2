package cn.mirevo.trade.sal.finance.service;

import cn.mirevo.trade.dal.adjust.entity.AdjustRecord;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.OrderForDiscount;
import cn.mirevo.trade.dal.order.entity.PayRecord;
import cn.mirevo.trade.dal.refund.entity.OrderForDiscountRefund;
import cn.mirevo.trade.dal.refund.entity.OrderRefund;
import cn.mirevo.trade.dal.refund.entity.RefundPaymentDetail;
import cn.mirevo.trade.sal.finance.dto.req.CarryExtraFeeReqDto;
import cn.mirevo.trade.sal.finance.dto.req.IncomeReportReqDto;
import cn.mirevo.trade.sal.finance.dto.req.ReceivingReportReqDto;
import cn.mirevo.trade.sal.finance.dto.req.RefundReportReqDto;
import cn.mirevo.trade.sal.finance.dto.resp.DiscountReceivingReportRespDto;
import cn.mirevo.trade.sal.finance.dto.resp.DiscountRefundReportRespDto;
import cn.mirevo.trade.sal.finance.dto.resp.OrderIncomeReportRespDto;
import cn.mirevo.trade.sal.finance.dto.resp.OrderReceivingReportRespDto;
import cn.mirevo.trade.sal.finance.dto.resp.OrderRefundReportRespDto;

import com.kuaike.scrm.common.dto.CurrentUserInfo;

import java.util.Date;
import java.util.List;

/**
 * @Desc : 财务模块API
 */
public interface FinanceService {
    /**
     * 根据课程结束日期批量结转杂费
     * @param param 结转请求参数
     */
    void carryExtraFeeByCourseEndDate(CarryExtraFeeReqDto param);

    /**
     * 根据课程成绩结转订单费用
     *
     * @param order 订单
     */
    void carryFeeByScore(Order order);

    /**
     * 根据课程杂费结束日期结转订单费用
     *
     * @param order 订单
     * @param course 课程
     */
    void carryExtraFee(Order order, OrderCourse course);

    /**
     * 处理订单退款记录
     * @param order 订单信息
     * @param orderRefund 退款信息
     * @param refundPaymentDetails 退款方式
     */
    void handleOrderRefundReport(Order order, OrderRefund orderRefund,
                                 List<RefundPaymentDetail> refundPaymentDetails);

    /**
     * 处理折扣订单退款记录
     * @param discountRefund 退款订单
     * @param refundPaymentDetails 退款方式
     */
    void handleDiscountRefundReport(OrderForDiscountRefund discountRefund,
                                    List<RefundPaymentDetail> refundPaymentDetails);

    /**
     * 处理折扣订单收（退）款记录（添加订单时）
     * @param discount 折扣订单信息
     * @param operatorId 操作人
     * @param operatorName 操作人姓名
     */
    void handleDiscountRefundReportByAddOrder(OrderForDiscount discount,
                                              Long operatorId, String operatorName);

    /**
     * 处理折扣订单收款记录
     * @param discountId 折扣Id
     */
    void handleDiscountPayReport(Long discountId);

    /**
     * 处理订单收款记录
     * @param order 订单信息
     * @param orderCourse 订单课程
     * @param operatorId 操作人Id
     * @param operatorName 操作人姓名
     */
    void handleOrderPayReportByAddOrder(Order order, OrderCourse orderCourse,
                                        Long operatorId, String operatorName);

    /**
     * 处理订单收款记录（支付成功后，获取新的支付时间）
     * @param payRecord 支付记录
     * @param order 订单数据
     * @param payTime 支付时间
     */
    void handleOrderPayReportByPaySucceed(PayRecord payRecord, Order order, Date payTime);

    /**
     * 处理订单收入记录（尾款支付成功后）
     * @param order 订单
     */
    void handleIncomeReportByPaymentRemainAmount(Order order);

    /**
     * Discount and order receiving reports share ReceivingReportReqDto, so a field added there
     * reaches both queries.
     */
    List<DiscountReceivingReportRespDto> discountReceivingReportList(ReceivingReportReqDto reqDto);

    /**
     * Discount and order refund reports share RefundReportReqDto. A change to its filters affects
     * both lists.
     */
    List<DiscountRefundReportRespDto> discountRefundReportList(RefundReportReqDto reqDto);

    List<OrderReceivingReportRespDto> orderReceivingReportList(ReceivingReportReqDto reqDto);

    List<OrderRefundReportRespDto> orderRefundReportList(RefundReportReqDto reqDto);

    /**
     * The income report has its own request type, separate from the receiving and refund filters.
     */
    List<OrderIncomeReportRespDto> orderIncomeReportList(IncomeReportReqDto reqDto);

    /**
     * 添加课程后，直接结转订单信息
     * @param order 订单
     * @param courses 添加的课程
     * @param currentDate 当前时间
     * @param addCourseType 加课类型
     */
    void carryAllFee(Order order, OrderCourse courses, Date currentDate, Integer addCourseType);

    /**
     * 对折扣订单的相关信息进行红冲
     * @param orderNo 订单号
     * @param orderForDiscountId 折扣订单Id
     */
    void redDashDiscountOrderRefundRecord(String orderNo, Long orderForDiscountId);

    /**
     * 红冲订单收（退）款记录（因编辑折扣信息时）
     * @param order 订单信息
     * @param orderForDiscountDb 折扣订单信息
     * @param userInfo 用户信息
     */
    void redDashOrderPayReportRecordByModDiscount(Order order, OrderForDiscount orderForDiscountDb, CurrentUserInfo userInfo);

    /**
     * 红冲订单收入记录（因编辑折扣信息时）
     * @param order 订单信息
     * @param userInfo 用户信息
     */
    void redDashOrderIncomeReportRecordByModDiscount(Order order, CurrentUserInfo userInfo);

    /**
     * Takes order numbers, not Order entities like the other carry methods, so callers need no
     * loaded orders. An empty list gives it nothing to act on.
     */
    void repairCarry(List<String> orderNos);

    /**
     * 通过调转添加财务数据
     * @param addAdjustRecord 调转记录数据
     * @param operatorId 操作人Id
     * @param operatorName 操作人
     * @param operateTime 操作时间
     */
    void handleRefundReportByAdjust(AdjustRecord addAdjustRecord, Long operatorId, String operatorName, Date operateTime);
}
