/*
 * Maps one payment attempt for a business record to the pay_record table. It links the business
 * side (business type, data id, corp) with the channel side (request id, trade numbers, merchant
 * code), and it carries the amount in cents, the status and the invoicing state. Lombok @Data
 * generates every getter and setter, plus equals, hashCode and toString. The @Transient fields
 * (channel name, extra data JSON, issuer name) travel with the object for callers, but they have
 * no column and the mapping neither reads nor writes them.
 */
package cn.mirevo.trade.dal.order.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Data;

@Table(name = "pay_record")
@Data
public class PayRecord {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    
    /**
     * 业务id
     */
    @Column(name = "biz_id")
    private Long bizId;
    
    /**
     * 企业id
     */
    @Column(name = "corp_id")
    private String corpId;
    
    /**
     * 支付业务类型
     * 1-报名
     */
    @Column(name = "business_type")
    private Integer businessType;
    
    /**
     * 业务数据id
     * 报名 - 报名单id
     */
    @Column(name = "business_data_id")
    private Long businessDataId;
    
    /**
     * 请求id
     * 唯一且保证传给支付通道的请求id一致
     */
    @Column(name = "request_id")
    private String requestId;
    
    /**
     * 外部交易号
     */
    @Column(name = "out_trade_num")
    private String outTradeNum;
    
    /**
     * 支付通道交易号
     */
    @Column(name = "trade_num")
    private String tradeNum;
    
    /**
     * 支付通道id
     */
    @Column(name = "pay_channel_id")
    private Long payChannelId;
    
    /**
     * 支付通道商户号
     */
    @Column(name = "pay_enter_code")
    private String payEnterCode;
    
    /**
     * 支付金额，单位分
     */
    private Long amount;
    
    /**
     * 交易状态
     * init(-1, "初始状态"),
     * unpaid(0, "未支付"),
     * paid(1, "已支付"),
     * expired(2, "已过期"),
     * declare(3, "已申报"),
     * amount_verify_fail(9, "金额校验失败"),
     * refund(10, "退款中"),
     * refunded(11, "已退款");
     */
    private Integer status;
    
    /**
     * 取消id
     */
    @Column(name = "cancel_id")
    private Long cancelId;
    
    /**
     * 电子收据链接
     */
    @Column(name = "receipt_url")
    private String receiptUrl;
    
    /**
     * createBy, createTime, updateBy and updateTime are plain audit columns; nothing in this class
     * sets them, so the code that saves the record must fill them.
     */
    @Column(name = "create_by")
    private Long createBy;
    
    @Column(name = "create_time")
    private Date createTime;
    
    @Column(name = "update_by")
    private Long updateBy;
    
    /**
     * 备注
     */
    @Column(name = "remark")
    private String remark;
    
    /**
     * 参与营销活动数据id
     */
    @Column(name = "wework_product_id")
    private String weworkProductId;
    
    /**
     * 是否金额转移
     * 0-否，1-是
     */
    @Column(name = "is_transfer_amount")
    private Integer isTransferAmount;
    
    /**
     * 是否删除
     */
    @Column(name = "is_deleted")
    private Integer isDeleted;
    
    @Column(name = "update_time")
    private Date updateTime;
    
    /**
     * 支付通道名称
     */
    @Transient
    private String payChannelName;

    /**
     * 业务冗余数据json
     */
    @Transient
    private String extraData;

    /**
     * 收款人
     */
    @Column(name = "issuer")
    private Long issuer;

    /**
     * 收款人姓名
     */
    @Transient
    private String issuerName;

    /**
     * 开票状态
     * 0-未开票，1-开票中，2-开票失败，3-开票成功，4-已冲红
     */
    @Column(name = "issuance_status")
    private Integer issuanceStatus;

    /**
     * 开票请求序列号
     */
    @Column(name = "issuance_num")
    private Long issuanceNum;

}
