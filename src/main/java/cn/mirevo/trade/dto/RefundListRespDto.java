package cn.mirevo.trade.dto;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * @description: 退款明细列表响应dto
 *
 */
@Data
public class RefundListRespDto implements Serializable {

    /**
     * 三方退款单号
     */
    private String bizRefundNo;

    /**
     * 退款单编号
     */
    private String refundNo;

    /**
     * 学生姓名
     */
    private String studentName;

    /**
     * 学生手机号码
     */
    private String studentMobile;
    /**
     * 商品订单号
     */
    private String orderNo;

    /**
     * 订单类型
     */
    private Integer orderType;

    /**
     * 订单类型描述
     */
    private String orderTypeDesc;

    /**
     * 退款类型
     */
    private Integer refundType;

    /**
     * 退款类型描述
     */
    private String refundTypeDesc;

    /**
     * 退款方式
     */
    private Integer refundWay;

    /**
     * 退款方式描述
     */
    private String refundWayDesc;

    /**
     * 退款账户类型
     */
    private Integer accountType;

    /**
     * 退款账户类型描述
     */
    private String accountTypeDesc;
    /**
     * 退款账号
     */
    private String accountNo;
    /**
     * 退款账户名称
     */
    private String accountName;
    /**
     * 退款金额（单位：分）
     */
    private Long refundAmount;

    /**
     * 退款操作人
     */
    private String refundOperator;
    /**
     * 退款操作时间
     */
    private Date refundOperateTime;

}
