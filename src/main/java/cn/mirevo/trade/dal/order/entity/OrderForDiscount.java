/*
 * Database row that ties an order to a discount, mapped to the order_for_discount table. Lombok
 * generates the accessors. Fields with @Column name their column explicitly; the rest use the
 * mapping framework's default naming.
 */
package cn.mirevo.trade.dal.order.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "order_for_discount")
public class OrderForDiscount {

    /**
     * The database identity column assigns the ID on insert, so it stays null until the row is
     * saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * 订单编号
     */
    private String num;

    /**
     * 业务ID
     */
    @Column(name = "biz_id")
    private Long bizId;

    /**
     * 企业ID
     */
    @Column(name = "corp_id")
    private String corpId;

    /**
     * 优惠ID
     */
    @Column(name = "discount_id")
    private Long discountId;

    @Column(name = "biz_unit_code")
    private String bizUnitCode;

    /**
     * 学员ID
     */
    @Column(name = "student_id")
    private Long studentId;

    /**
     * 手机号
     */
    private String mobile;

    /**
     * 实收金额
     */
    @Column(name = "real_pay_amount")
    private Long realPayAmount;

    /**
     * 支付状态
     */
    @Column(name = "pay_status")
    private Integer payStatus;

    /**
     * 负责人ID
     */
    @Column(name = "sales_id")
    private Long salesId;

    /**
     * 负责人所在节点ID
     */
    private Long salesNodeId;

    /**
     * 负责人所在节点名称
     */
    private String salesNodeName;

    /**
     * The ID and name are stored as a pair, as with the sales and performance nodes; nothing here
     * keeps the name in step with the ID.
     */
    private Long entryNodeId;

    private String entryNodeName;

    /**
     * 绩效节点ID
     */
    private Long performanceNodeId;

    /**
     * 绩效节点名称
     */
    private String performanceNodeName;

    /**
     * 是否已使用
     */
    @Column(name = "is_used")
    private Integer isUsed;

    /**
     * 是否退款
     */
    @Column(name = "is_refund")
    private Integer isRefund;

    private String remark;

    /**
     * 是否可见
     */
    @Column(name = "is_visible")
    private Integer isVisible;

    /**
     * 退款编号
     */
    @Column(name = "refund_no")
    private String refundNo;

    /**
     * 已结转金额
     */
    @Column(name = "carried_amount")
    private Long carriedAmount;

    /**
     * No code in this class fills the audit fields, so callers must set them before writing.
     */
    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_by")
    private Long updateBy;

    @Column(name = "update_time")
    private Date updateTime;
}
