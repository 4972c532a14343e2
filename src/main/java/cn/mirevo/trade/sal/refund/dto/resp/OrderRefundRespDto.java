/*
 * Carries one refund record as a response object: order and student identifiers, course dates, fee
 * and refund amounts held as Long, and each status or type code stored beside a separate
 * description string. The class holds data only and computes no field from another, so each code
 * and its description text are filled in independently by whatever populates it.
 */
package cn.mirevo.trade.sal.refund.dto.resp;

import java.util.Date;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for every field; with no final
 * fields the only constructor takes no arguments, and every field starts as null until set.
 */
@Data
public class OrderRefundRespDto {

    /**
     * 退款单编号
     */
    private String refundNo;

    /**
     * 学生订单号
     */
    private String orderNo;

    /**
     * 课程/项目名称
     */
    private String courseName;

    /**
     * 协议类型名称
     */
    private String protocolTypeName;

    /**
     * 学生姓名
     */
    private String studentName;

    /**
     * 手机号
     */
    private String mobile;

    /**
     * 课程开课日期
     */
    private Date courseStartDate;

    /**
     * 课程结课日期
     */
    private Date courseEndDate;

    /**
     * 实际天数
     */
    private Float days;

    /**
     * 实际晚数
     */
    private Float nights;

    /**
     * 学费
     */
    private Long tuitionFee;

    /**
     * 优惠金额
     */
    private Long discountAmount;

    /**
     * 已缴费金额
     */
    private Long paidAmount;

    /**
     * 退款金额
     */
    private Long refundAmount;

    /**
     * 退款方式
     */
    private Integer refundWay;

    /**
     * 退款方式描述
     */
    private String refundWayDesc;

    /**
     * 退款类型
     */
    private Integer refundType;

    /**
     * 退款类型描述
     */
    private String refundTypeDesc;

    /**
     * 退款审批编号
     */
    private String approveNo;

    /**
     * 退款审核状态
     */
    private Integer approveStatus;

    /**
     * 退款审核状态描述
     */
    private String approveStatusDesc;

    /**
     * 退款处理状态
     */
    private Integer paymentStatus;

    /**
     * 退款处理状态描述
     */
    private String paymentStatusDesc;

    /**
     * 备注
     */
    private String remark;

    /**
     * 原订单负责人/销售
     */
    private String salesName;

    /**
     * 创建人
     */
    private String creatorName;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 是否需要修改招生账号标识
     */
    private Integer isNeedModAccount;

    /**
     * 退款失败原因
     */
    private String failReason;

    /**
     * 退款原因
     */
    private String refundReason;

    /**
     * 是否可调班
     */
    private Integer isCanAdjust;

    /**
     * 是否转协议
     */
    private Integer refundTransfer;
}
