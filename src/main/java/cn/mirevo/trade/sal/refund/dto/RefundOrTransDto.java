package cn.mirevo.trade.sal.refund.dto;

import lombok.Data;

/**
 * 退款或者转学退款的dto
 */
@Data
public class RefundOrTransDto {

    /**
     * 业务ID
     */
    private Long bizId;

    /**
     * 企业ID
     */
    private String corpId;

    /**
     * 操作人ID
     */
    private Long userId;

    /**
     * 业务类型
     */
    private Integer businessType;

    /**
     * 业务数据id
     */
    private Long businessDataId;

    /**
     * 退款原因
     */
    private String refundReason;

    /**
     * 业务退款编号
     */
    private String bizRefundNo;

    /**
     * 系统退款订单编号
     */
    private String orderNo;

    /**
     * 退款金额
     */
    private Long refundAmount;

    /**
     * 账号类型
     */
    private Integer accountType;

    /**
     * 收款方账号号
     */
    private String recAccNo;

    /**
     * 收款方账号姓名
     */
    private String recAccName;

    /**
     * 银行名称
     */
    private String bankName;
}
