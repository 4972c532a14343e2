/*
 * Maps one row of the order table. It covers the student and mobile, the order type, protocol
 * code, period and company tag, and the money columns. It also holds pay and refund status, sales,
 * entry, performance and sign node links, an attachment, a remark, a soft-delete flag and audit
 * columns.
 */
package cn.mirevo.trade.dal.order.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * The table name is wrapped in backticks because ORDER is an SQL reserved word; without them,
 * MySQL-style SQL built from this name would not parse.
 */
@Data
@Table(name = "`order`")
public class Order {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "corp_id")
    private String corpId;

    @Column(name = "order_no")
    private String orderNo;

    /**
     * originOrderNo and protocolOrderNo are plain strings with no entity mapping in this class.
     */
    @Column(name = "origin_order_no")
    private String originOrderNo;

    @Column(name = "protocol_order_no")
    private String protocolOrderNo;

    @Column(name = "student_id")
    private Long studentId;

    @Column(name = "mobile")
    private String mobile;

    @Column(name = "order_type")
    private Integer orderType;

    @Column(name = "protocol_code")
    private String protocolCode;

    /**
     * An Integer here but a String in OrderIdStudentIdDto, so copying between the two needs a
     * conversion.
     */
    @Column(name = "period")
    private Integer period;

    @Column(name = "company_tag")
    private String companyTag;

    /**
     * Every amount column from here to priceSpreadAmount is a Long, and the class computes none of
     * them from the others. Any relation between totalAmount, discountAmount and shouldPayAmount
     * is kept by the code that writes them.
     */
    @Column(name = "total_amount")
    private Long totalAmount;

    @Column(name = "discount_amount")
    private Long discountAmount;

    @Column(name = "paid_front_amount")
    private Long paidFrontAmount;

    @Column(name = "carried_amount")
    private Long carriedAmount;

    @Column(name = "paid_amount")
    private Long paidAmount;

    @Column(name = "should_pay_amount")
    private Long shouldPayAmount;

    @Column(name = "stay_fee")
    private Long stayFee;

    @Column(name = "price_spread_amount")
    private Long priceSpreadAmount;

    /**
     * isRefundPriceSpread, isEffective, contractSignSmsFlag and isDeleted are Integer flags, so
     * each can also be null.
     */
    @Column(name = "is_refund_price_spread")
    private Integer isRefundPriceSpread;

    @Column(name = "pay_status")
    private Integer payStatus;

    @Column(name = "refund_status")
    private Integer refundStatus;

    @Column(name = "is_effective")
    private Integer isEffective;

    @Column(name = "contract_sign_sms_flag")
    private Integer contractSignSmsFlag;

    @Column(name = "sales_id")
    private Long salesId;

    /**
     * Node ids are stored with copies of their names (salesNodeName, entryNodeName,
     * performanceNodeName), so existing orders keep an old name after a rename unless the row is
     * rewritten.
     */
    @Column(name = "sales_node_id")
    private Long salesNodeId;

    @Column(name = "sales_node_name")
    private String salesNodeName;

    @Column(name = "entry_node_id")
    private Long entryNodeId;

    @Column(name = "entry_node_name")
    private String entryNodeName;

    @Column(name = "performance_node_id")
    private Long performanceNodeId;

    @Column(name = "performance_node_name")
    private String performanceNodeName;

    @Column(name = "sign_node_id")
    private Long signNodeId;

    @Column(name = "agent_merchant")
    private String agentMerchant;

    @Column(name = "attachment_name")
    private String attachmentName;

    @Column(name = "attachment_url")
    private String attachmentUrl;

    @Column(name = "remark")
    private String remark;

    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_by")
    private Long updateBy;

    @Column(name = "update_time")
    private Date updateTime;

    @Column(name = "is_deleted")
    private Integer isDeleted;
}
