/*
 * Response row describing one order adjustment: its number, the refund and balance-order numbers
 * it produced, the student, the price difference, pay, approval and refund-payment statuses, and
 * the refund account details. Lombok's @Data generates getters, setters, equals, hashCode and
 * toString for every field.
 */
package cn.mirevo.trade.sal.adjust.dto.resp;

import java.util.Date;

import lombok.Data;

@Data
public class AdjustListRespDto {
    /**
     * 订单调整单编码
     */
    private String adjustNo;
    /**
     * 生成的退费编号
     */
    private String orderRefundNo;
    /**
     * 生成的尾款订单编号
     */
    private String orderNo;
    /**
     * 调整类型
     */
    private Integer adjustType;
    /**
     * Text form of adjustType; payStatus, approveStatus, paymentStatus and accountType below carry
     * matching Desc fields in the same way.
     */
    private String adjustTypeDesc;
    private String studentName;
    private String studentMobile;
    /**
     * 需支付的差价
     */
    private Long adjustPrice;
    private String adjustReason;
    /**
     * 调整单创建时间 不是开单时间
     */
    private Date createTime;
    private String creatorName;
    /**
     * 支付状态
     */
    private Integer payStatus;
    private String payStatusDesc;
    /**
     * 审批状态
     */
    private Integer approveStatus;
    private String approveStatusDesc;
    /**
     * 退费打款状态
     */
    private Integer paymentStatus;
    private String paymentStatusDesc;
    /**
     * 是否需要修改账户信息
     */
    private Integer isNeedModAccount;
    private String failReason;
    /**
     * 退款账户类型
     */
    private Integer accountType;

    /**
     * Text form of the accountType code, paired with it like the other Desc fields.
     */
    private String accountTypeDesc;
    /**
     * 收款账号
     */
    private String accountNo;
    /**
     * 收款账户名
     */
    private String accountName;
    /**
     *开户行
     */
    private String bankName;
}
