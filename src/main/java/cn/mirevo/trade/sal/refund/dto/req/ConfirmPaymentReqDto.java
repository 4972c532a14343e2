package cn.mirevo.trade.sal.refund.dto.req;

import lombok.Data;

/**
 * 确认打款的请求dto
 */
@Data
public class ConfirmPaymentReqDto {

    /**
     * 业务id
     */
    private Long bizId;

    /**
     * 企业ID
     */
    private String corpId;

    /**
     * 退款编号
     */
    private String refundNo;
}
