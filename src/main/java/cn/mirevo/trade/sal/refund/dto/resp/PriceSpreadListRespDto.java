/*
 * Holds one row of a refund listing: refund and order numbers, course and student details, money
 * amounts, approval and payment status, and the adviser and creator. It has no logic of its own,
 * since Lombok generates its getters, setters, toString, and an equals/hashCode that compares
 * every field.
 */
package cn.mirevo.trade.sal.refund.dto.resp;

import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Each coded integer (refundWay, approveStatus, paymentStatus) sits beside a separate text
 * description field, and nothing here keeps the pair in step, so a caller sets both. Money fields
 * are Long, in fen where the field comments say so. Days and nights are Float, so a value such as
 * 2.5 fits.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class PriceSpreadListRespDto {
    /**
     * 退费单号
     */
    private String refundNo;
    /**
     * 订单编号
     */
    private String orderNo;
    /**
     * 课程名称
     */
    private String courseName;
    /**
     * 购买类型名称
     */
    private String protocolTypeName;

    /**
     * 学员姓名
     */
    private String studentName;

    /**
     * 学员手机号
     */
    private String mobile;
    /**
     * 退费金额
     */
    private Long refundAmount;

    /**
     * 课程开始日期
     */
    private Date courseStartDate;

    /**
     * 课程结束日期
     */
    private Date courseEndDate;
    /**
     * 天
     */
    private Float days;
    /**
     * 晚
     */
    private Float nights;
    /**
     * 学费（分）
     */
    private Long tuitionFee;

    /**
     * 抵扣金额（分）
     */
    private Long discountAmount;
    /**
     * 实付金额（分）
     */
    private Long paidAmount;
    /**
     * 退费方式
     */
    private Integer refundWay;
    /**
     * 退费方式描述
     */
    private String refundWayDesc;
    /**
     * 退费原因(退费原因id)
     */
    private Integer refundReasonId;
    /**
     * 退费原因
     */
    private String refundReason;
    /**
     * 审批单号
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
     * 退费结果
     */
    private Integer paymentStatus;
    /**
     * 退费结果描述
     */
    private String paymentStatusDesc;
    /**
     * 备注
     */
    private String remark;
    /**
     * 顾问
     */
    private String salesName;
    /**
     * 操作人
     */
    private String creatorName;
    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 是否需要修改对方账户 1是 0否
     */
    private Integer isNeedModAccount;
    /**
     * 失败原因
     */
    private String failReason;
    /**
     * 开户银行
     */
    private String bankName;
}
