package cn.mirevo.trade.sal.order.resp;

import java.util.Date;

import lombok.Data;

/**
 * 付款记录
 */
@Data
public class PayRecordListRespDto {

    /** 创建时间 */
    private Date createTime;

    /** 更新时间 */
    private Date updateTime;

    /** 支付金额 */
    private Long amount;

    /** 状态 */
    private Integer status;

    /** 状态展示内容 */
    private String statusDesc;

    /** 支付渠道id */
    private Long payChannelId;
    /** 支付渠道展示内容 */
    private String payChannelDesc;

    /** 录入人id */
    private Long createBy;

    /** 录入人姓名 */
    private String creatorName;

    /** 订单编号 */
    private String orderNo;

    /** 学员id */
    private Long studentId;

    /** 学员手机号 */
    private String mobile;

    /** 协议编号 */
    private String protocolCode;

    /** 订单总额 */
    private Long totalAmount;

    /** 暂设费用 */
    private Long stayFee;

    /** 优惠金额 */
    private Long discountAmount;

    /** 实付总金额 */
    private Long paidAmount;

    /** 应付总金额 */
    private Long remainAmount;

    /** 负责销售id */
    private Long salesId;

    /** 负责销售姓名 */
    private String salesName;

    /** 销售所属部门(分公司) */
    private String salesNodeName;

    /** 所属业绩部门 */
    private String performanceNodeName;

    /** 产品id */
    private Long productId;

    /** 课程id */
    private Long courseId;

    /** 关联课程id */
    private Long orderCourseId;

    /** 业务单元编码 */
    private String bizUnitCode;

    /** 业务单元名称 */
    private String bizUnitName;

    /** 考试类型名称 */
    private String examTypeName;

    /** 产品类型名称 */
    private String productTypeName;

    /** 协议名称 */
    private String protocolName;

    /** 产品名称 */
    private String productName;

    /** 课程名称 */
    private String courseName;

    /** 支付单号 */
    private String outTradeNum;

    /** 付款人姓名 */
    private String studentName;

    /** 开票人id */
    private Long issuer;

    /** 开票人姓名 */
    private String issuerName;

    /** 开票状态 */
    private Integer issuanceStatus;

    /** 开票状态描述 */
    private String issuanceStatusDesc;

    /** 备注 */
    private String invoiceRemark;

    /** 发票数量 */
    private Long issuanceNum;

}
