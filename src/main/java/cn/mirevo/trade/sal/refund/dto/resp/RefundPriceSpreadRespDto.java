package cn.mirevo.trade.sal.refund.dto.resp;

import java.util.Date;

import lombok.Data;

/**
 * @desc: 退费价差列表
 *
 */
@Data
public class RefundPriceSpreadRespDto {

    /**
     * 退款编号
     */
    private String refundNo;

    /**
     * 退费原因ID
     */
    private Integer refundReasonId;

    /**
     * 退费原因描述
     */
    private String refundReason;

    /**
     * 业务线code
     */
    private String bizUnitCode;

    /**
     * 业务线名称
     */
    private String bizUnitName;

    /**
     * 退款金额
     */
    private Long refundAmount;

    /**
     * 订单编号
     */
    private String orderNo;

    /**
     * 账户类型
     */
    private Integer accountType;

    /**
     * 账户类型描述
     */
    private String accountTypeDesc;

    /**
     * 账户名称
     */
    private String accountName;

    /**
     * 账户账号
     */
    private String accountNo;

    /**
     * 审批编号
     */
    private String approveNo;

    /**
     * 审批状态
     */
    private Integer approveStatus;

    /**
     * 审批状态描述
     */
    private String approveStatusDesc;

    /**
     * 审核时间
     */
    private Date approveTime;

    /**
     * 退款状态
     */
    private Integer paymentStatus;

    /**
     * 退款状态文本
     */
    private String paymentStatusDesc;

    /**
     * 拒绝原因
     */
    private String refuseReason;

    /**
     * 是否需要修改账号退款
     */
    private Integer isNeedModAccount;

    /**
     * 失败原因
     */
    private String failReason;

    /**
     * 操作人ID
     */
    private Long creatorId;

    /**
     * 操作人姓名
     */
    private String creatorName;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 退款方式
     */
    private Integer refundWay;

    /**
     * 退款方式描述
     */
    private String refundWayDesc;

    /**
     * 开户行
     */
    private String bankName;
}
