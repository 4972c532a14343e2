package cn.mirevo.trade.sal.finance.service;

import cn.mirevo.trade.dal.refund.entity.OrderRefundPriceSpread;
import cn.mirevo.trade.dal.refund.entity.RefundPaymentDetail;
import cn.mirevo.trade.sal.finance.dto.FeeDto;

import java.util.List;

/**
 * Finance handling for price-difference refunds. getFeeAfterRefundPriceSpread needs both the order
 * id and the order number to identify the course.
 */
public interface PriceSpreadFinanceService {


    /**
     * 处理退差价成功事件
     * @param priceSpread 退差价对象
     * @param refundPaymentDetails 退差价支付
     */
    void handleRefundSuccessEvent(OrderRefundPriceSpread priceSpread, List<RefundPaymentDetail> refundPaymentDetails);

    /**
     * 获取指定课程退差价后的订单应得
     * @param orderId 订单ID
     * @param orderNo 订单号
     * @param courseId 课程id
     * @return 退差价后的订单应得
     */
    FeeDto getFeeAfterRefundPriceSpread(Long orderId, String orderNo, Long courseId);

}
