/*
 * Carries the detail of a price-difference refund as plain data with no logic: the nested order
 * detail, then refund reason and amount, approval and payment status texts and payment time, the
 * payee account and bank fields, the creator and timestamps, and attachment URLs.
 */
package cn.mirevo.trade.sal.refund.dto.resp;

import cn.mirevo.trade.sal.order.resp.OrderDetailRespDto;
import lombok.Data;

import java.util.Date;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field, including the
 * nested order DTO. The Date fields are therefore exposed as the same mutable objects the caller
 * stores.
 */
@Data
public class PriceSpreadDetailRespDto {

    /**
     * 订单基本信息
     */
    private OrderDetailRespDto orderDetailRespDto;

    /**
     * 退款原因
     */
    private String refundReason;

    /**
     * 退款方式描述
     */
    private String refundWayDesc;

    /**
     * 退差金额
     */
    private Long refundAmount;

    /**
     * 审批编号
     */
    private String approveNo;

    /**
     * 审批状态
     */
    private String approveStatusDesc;

    /**
     * 付款状态
     */
    private String paymentStatusDesc;

    /**
     * 付款时间
     */
    private Date paymentTime;

    /**
     * 备注
     */
    private String remark;

    /**
     * 账号类型
     */
    private Integer accountType;

    /**
     * 账号类型描述
     */
    private String accountTypeDesc;

    /**
     * 账号姓名
     */
    private String accountName;

    /**
     * 账号
     */
    private String accountNo;

    /**
     * 创建人
     */
    private String creatorName;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 更新时间
     */
    private Date updateTime;

    /**
     * 附件
     */
    private String attachmentUrls;

    /**
     * 银行名称
     */
    private String bankName;

}
