package cn.mirevo.trade.dal.refund.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Data;
import lombok.ToString;

/**
 * 退款报表统计表
 */
@Table(name = "order_refund_report")
@Data
@ToString
public class OrderRefundReport {
	
	/** 主键 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	
	/** 推送业务id */
	@Column(name = "biz_id")
	private Long bizId;
	
	/** 企业id */
	@Column(name = "corp_id")
	private String corpId;
	
	/** 原订单号 */
	@Column(name = "order_no")
	private String orderNo;
	
	/** 退款单号 */
	@Column(name = "order_refund_no")
	private String orderRefundNo;
	
	/** 业务单元 */
	@Column(name = "biz_unit_code")
	private String bizUnitCode;
	
	/** 学生id */
	@Column(name = "student_id")
	private Long studentId;
	
	/** 课程学费 */
	@Column(name = "tuition_fee")
	private Long tuitionFee;
	
	/** 课程杂费 */
	@Column(name = "extra_fee")
	private Long extraFee;
	
	/** 已缴课程学费 */
	@Column(name = "paid_tuition_fee")
	private Long paidTuitionFee;
	
	/** 已缴课程杂费 */
	@Column(name = "paid_extra_fee")
	private Long paidExtraFee;
	
	/** 是否中转退费 */
	@Column(name = "is_transfer_refund")
	private Integer isTransferRefund;
	
	/** 退款方式 */
	@Column(name = "refund_way")
	private Integer refundWay;
	
	/** 退款金额 */
	@Column(name = "refund_amount")
	private Long refundAmount;
	
	/** 退款渠道 */
	@Column(name = "refund_channel_name")
	private String refundChannelName;
	
	/** 新订单号 */
	@Column(name = "new_order_no")
	private String newOrderNo;
	
	/** 结转课程学费 */
	@Column(name = "carried_tuition_fee")
	private Long carriedTuitionFee;
	
	/** 结转课程杂费 */
	@Column(name = "carried_extra_fee")
	private Long carriedExtraFee;
	
	/** 红冲课程学费 */
	@Column(name = "red_dashed_tuition_fee")
	private Long redDashedTuitionFee;
	
	/** 红冲课程杂费 */
	@Column(name = "red_dashed_extra_fee")
	private Long redDashedExtraFee;
	
	/** 课程学费预收冲减 */
	@Column(name = "red_dashed_advance_tuition_fee")
	private Long redDashedAdvanceTuitionFee;
	
	/** 课程杂费预收冲减 */
	@Column(name = "red_dashed_advance_extra_fee")
	private Long redDashedAdvanceExtraFee;
	
	/** 校区补贴 */
	@Column(name = "promotion_fee")
	private Long promotionFee;
	
	/** 课程学费退款 */
	@Column(name = "refund_tuition_fee")
	private Long refundTuitionFee;
	
	/** 课程杂费退款 */
	@Column(name = "refund_extra_fee")
	private Long refundExtraFee;
	
	/** 实际退款 */
	@Column(name = "real_refund_amount")
	private Long realRefundAmount;
	
	/** 合同编号 */
	@Column(name = "protocol_code")
	private String protocolCode;
	
	/** 销售id */
	@Column(name = "sales_id")
	private Long salesId;
	
	/** 签约分校ID */
	@Column(name = "sales_branch_school_id")
	private Long salesBranchSchoolId;
	
	/** 签约分校名称 */
	@Column(name = "sales_branch_school_name")
	private String salesBranchSchoolName;
	
	/** 申请退款分校ID */
	@Column(name = "refund_branch_school_id")
	private Long refundBranchSchoolId;
	
	/** 申请退款分校名称 */
	@Column(name = "refund_branch_school_name")
	private String refundBranchSchoolName;
	
	/** 入学分校ID */
	@Column(name = "entry_branch_school_id")
	private Long entryBranchSchoolId;
	
	/** 入学分校名称 */
	@Column(name = "entry_branch_school_name")
	private String entryBranchSchoolName;
	
	/** 计业绩的分校ID */
	private Long performanceSchoolId;
	
	/** 计业绩的分校名称 */
	private String performanceSchoolName;
	
	/** 退款类型 */
	@Column(name = "refund_type")
	private Integer refundType;
	
	/** 退款说明 */
	private String remark;
	
	/** 退款时间 */
	@Column(name = "refund_time")
	private Date refundTime;
	
	/** 创建时间 */
	@Column(name = "create_time")
	private Date createTime;
	
	/** 学员姓名 */
	@Transient
	private String studentName;
	
}
