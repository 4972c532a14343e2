/*
 * Holds the result of one refund payment: amount, channel name, completion time and the channel's
 * refund serial number, each null until set.
 */
package cn.mirevo.trade.sal.refund.dto.resp;

import java.util.Date;

import lombok.Data;

@Data
public class PaymentDetailRespDto {

    /**
     * 退款金额
     */
    private Long refundAmount;

    /**
     * 退款渠道
     */
    private String refundChannelName;

    /**
     * 退款完成时间
     */
    private Date refundSuccessTime;

    /**
     * 渠道退款流水号
     */
    private String outRefundNum;

}
