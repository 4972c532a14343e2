/*
 * Holds one bill entry pulled from a payment bill query and stored in wework_pay_record. It keeps
 * the request id and paging cursors used to fetch the entry, the trade, payee and payer details,
 * and the refund total and list. It is a plain mutable bean: each field has a hand-written getter
 * and setter with no checks or conversion. Because equals and hashCode are not overridden, two
 * instances compare by identity.
 */
package cn.mirevo.trade.dal.order.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 该表用拉取微信支付账单
 */
@Table(name = "wework_pay_record")
public class WeworkPayRecord {
    
    /**
     * An Integer key that the database identity column fills on insert; it is null on a new object
     * until saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    
    @Column(name = "biz_id")
    private Long bizId;
    
    @Column(name = "corp_id")
    private String corpId;
    
    /**
     * 请求流水号,支持查询小于24小时,和小于90天内的账单
     */
    @Column(name = "request_id")
    private String requestId;
    
    /**
     * 创建时间
     */
    @Column(name = "create_time")
    private Date createTime;
    
    /**
     * 参数游标（从上个结构体/payrecord里获取）20 ≥next_cursor≥1,next_cursor不为0
     */
    private String cursor;
    
    /**
     * 当此项大于0,说明还有账单未拉取完成,开发者可以在下次请求把此项填充在cursor字段，就可以从下一次的账单开始拉取
     */
    @Column(name = "next_cursor")
    private String nextCursor;
    
    /**
     * 交易单号
     */
    @Column(name = "transaction_id")
    private String transactionId;
    
    /**
     * 交易状态 1:未支付 2:已支付 3:已退款
     */
    @Column(name = "trade_state")
    private Byte tradeState;
    
    /**
     * 支付完成的时间
     */
    @Column(name = "pay_time")
    private Date payTime;
    
    /**
     * 商户订单号
     */
    @Column(name = "out_trade_no")
    private String outTradeNo;
    
    /**
     * 外部联系人外部联系人的userid,外部联系人的userid带有前缀"wx",如果是群聊,此项为空
     */
    @Column(name = "external_userid")
    private String externalUserid;
    
    /**
     * 总金额单位为分（例如：309表示309分）
     */
    @Column(name = "total_fee")
    private Long totalFee;
    
    /**
     * 收款人userid有传入收款员时则返回,没有则肯能为空，跟merchant_id一一对应
     */
    @Column(name = "payee_userid")
    private String payeeUserid;
    
    /**
     * 支付方式 1:微信支付 2:第三方企业
     * 零钱支付 3:财付通支付（预留，暂时不用）
     */
    @Column(name = "payment_type")
    private Byte paymentType;
    
    /**
     * 商户号
     */
    @Column(name = "mch_id")
    private String mchId;
    
    /**
     * 企业自定义备注一般在企业账号里维护映射该支付单和具体内容的备注（例如放微信订单号，内部订单ID等），在内部回API时透传
     */
    private String remark;
    
    /**
     * 商品列表
     */
    @Column(name = "commodity_list")
    private String commodityList;
    
    /**
     * 总退款金额
     */
    @Column(name = "total_refund_fee")
    private Long totalRefundFee;
    
    /**
     * 退款单列表
     */
    @Column(name = "refund_list")
    private String refundList;
    
    /**
     * 付款人
     */
    @Column(name = "payer_info")
    private String payerInfo;
    
    
    /**
     * Returns null until the row has been inserted and the generated key set.
     */
    public Integer getId() {
        return id;
    }
    
    public void setId(Integer id) {
        this.id = id;
    }
    
    public Long getBizId() {
        return bizId;
    }
    
    public void setBizId(Long bizId) {
        this.bizId = bizId;
    }
    
    public String getCorpId() {
        return corpId;
    }
    
    public void setCorpId(String corpId) {
        this.corpId = corpId;
    }
    
    public String getRequestId() {
        return requestId;
    }
    
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
    
    public Date getCreateTime() {
        return createTime;
    }
    
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
    
    /**
     * The cursor is held as a String although the field comment gives a numeric range, so a caller
     * with a number must convert it; the setter stores whatever it is given.
     */
    public String getCursor() {
        return cursor;
    }
    
    public void setCursor(String cursor) {
        this.cursor = cursor;
    }
    
    /**
     * A String value: checking whether more bills remain means parsing it and testing for greater
     * than 0, and a null or empty value would make such a parse throw.
     */
    public String getNextCursor() {
        return nextCursor;
    }
    
    public void setNextCursor(String nextCursor) {
        this.nextCursor = nextCursor;
    }
    
    public String getTransactionId() {
        return transactionId;
    }
    
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
    
    /**
     * A boxed Byte, so it returns null when unset; unboxing that null into a byte throws
     * NullPointerException.
     */
    public Byte getTradeState() {
        return tradeState;
    }
    
    public void setTradeState(Byte tradeState) {
        this.tradeState = tradeState;
    }
    
    public Date getPayTime() {
        return payTime;
    }
    
    public void setPayTime(Date payTime) {
        this.payTime = payTime;
    }
    
    public String getOutTradeNo() {
        return outTradeNo;
    }
    
    public void setOutTradeNo(String outTradeNo) {
        this.outTradeNo = outTradeNo;
    }
    
    public String getExternalUserid() {
        return externalUserid;
    }
    
    public void setExternalUserid(String externalUserid) {
        this.externalUserid = externalUserid;
    }
    
    /**
     * An amount in cents held as a Long, so it may be null; dividing by 100 gives the major unit,
     * for example 1250 becomes 12.50.
     */
    public Long getTotalFee() {
        return totalFee;
    }
    
    public void setTotalFee(Long totalFee) {
        this.totalFee = totalFee;
    }
    
    public String getPayeeUserid() {
        return payeeUserid;
    }
    
    public void setPayeeUserid(String payeeUserid) {
        this.payeeUserid = payeeUserid;
    }
    
    public Byte getPaymentType() {
        return paymentType;
    }
    
    public void setPaymentType(Byte paymentType) {
        this.paymentType = paymentType;
    }
    
    public String getMchId() {
        return mchId;
    }
    
    public void setMchId(String mchId) {
        this.mchId = mchId;
    }
    
    public String getRemark() {
        return remark;
    }
    
    public void setRemark(String remark) {
        this.remark = remark;
    }
    
    /**
     * Stored and returned as raw text; nothing here parses the list or checks its format.
     */
    public String getCommodityList() {
        return commodityList;
    }
    
    public void setCommodityList(String commodityList) {
        this.commodityList = commodityList;
    }
    
    /**
     * A refund total in cents; nothing in this class keeps it at or below totalFee.
     */
    public Long getTotalRefundFee() {
        return totalRefundFee;
    }
    
    public void setTotalRefundFee(Long totalRefundFee) {
        this.totalRefundFee = totalRefundFee;
    }
    
    /**
     * Raw text like commodityList; no check ties the entries in this list to totalRefundFee.
     */
    public String getRefundList() {
        return refundList;
    }
    
    public void setRefundList(String refundList) {
        this.refundList = refundList;
    }
    
    public String getPayerInfo() {
        return payerInfo;
    }
    
    /**
     * Payer details are held as one string, so reading individual payer fields needs parsing by
     * the caller.
     */
    public void setPayerInfo(String payerInfo) {
        this.payerInfo = payerInfo;
    }
}
