/*
 * Pairs the refund number returned for a refund request with a new order number.
 */
package cn.mirevo.trade.sal.refund.dto.resp;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-arguments constructor takes its values in field order: refundNo, then newOrderNo.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OrderRefundAddRespDto {
    /**
     * 申请退款单号
     */
    private String refundNo;

    /**
     * 新订单号
     */
    private String newOrderNo;
}
