/*
 * Maps one row of the approve_record table onto a plain bean whose fields mostly carry explicit
 * column names, with the primary key produced by a database identity column. Alongside the
 * approval itself (number, applicant, template, status, detail text) it carries payment data such
 * as amount, bank, pay company, time, status and failure reason, plus flags for pay application,
 * deletion and report sync. Every method is a bare getter or setter with no checks, so nulls and
 * any other values pass through unchanged. It implements Serializable so records can be serialized
 * whole.
 */
package cn.mirevo.trade.dal.approve.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Table(name = "approve_record")
public class ApproveRecord implements Serializable {

    /**
     * Filled by the database identity column on insert, so it stays null on a record that has not
     * been inserted, unless set by hand.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Same name and type as the bizId filter in ApprovalQueryParam.
     */
    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "corp_id")
    private String corpId;

    //审批编号
    @Column(name = "sp_no")
    private String spNo;

    //申请提交时间
    @Column(name = "apply_time")
    private Date applyTime;

    //申请人userid
    @Column(name = "applyer_wework_user_id")
    private String applyerWeworkUserId;

    //申请人所属部门id
    @Column(name = "applyer_wework_party_id")
    private String applyerWeworkPartyId;

    //审批申请类型
    @Column(name = "sp_name")
    private String spName;

    //审批详情
    @Column(name = "sp_info")
    private String spInfo;

    //审批状态
    @Column(name = "sp_status")
    private Integer spStatus;

    //审批模板id
    @Column(name = "template_id")
    private String templateId;

    //支付时间
    @Column(name = "pay_time")
    private Date payTime;

    //创建时间
    @Column(name = "create_time")
    private Date createTime;

    //更新人
    @Column(name = "update_by")
    private Long updateBy;

    //更新时间
    @Column(name = "update_time")
    private Date updateTime;

    //账户类型0公，1私
    @Column(name = "account_type_str")
    private String accountTypeStr;

    /**
     * 支付失败原因
     */
    @Column(name = "pay_failed_reason")
    private String payFailedReason;

    /**
     * 是否支付申请 0否 1是
     */
    @Column(name = "is_pay_apply")
    private Boolean isPayApply;

    /**
     * 是否删除 0否 1是
     */
    @Column(name = "is_delete")
    private Boolean isDelete;

    /**
     * Nullable Boolean for the 0/1 report-sync flag; ApprovalQueryParam holds a filter of the same
     * name as an Integer, so the two need converting between.
     */
    @Column(name = "is_sync_report")
    private Boolean isSyncReport;

    @Column(name = "pay_company")
    private String payCompany;

    @Column(name = "account_name")
    private String accountName;

    @Column(name = "template_type")
    private Integer templateType;

    /**
     * BigDecimal keeps the amount exact, avoiding the rounding a double would add; compare with
     * compareTo, because equals also compares scale, so 2.0 and 2.00 are not equal.
     */
    @Column(name = "pay_amount")
    private BigDecimal payAmount;

    @Column(name = "bank_no")
    private String bankNo;

    @Column(name = "bank_name")
    private String bankName;

    /**
     * Integer rather than int, so an unset status is null instead of 0.
     */
    @Column(name = "pay_status")
    private Integer payStatus;

    @Column(name = "applyer_id")
    private Long applyerId;

    private String notifyer;
    private String applyData;
    private String comments;


    /**
     * Returns the stored Date object itself, not a copy, so calling setTime on the result changes
     * this record too; every Date getter and setter here shares that behaviour.
     */
    public Date getPayTime() {
        return payTime;
    }

    public void setPayTime(Date payTime) {
        this.payTime = payTime;
    }

    public String getAccountTypeStr() {
        return accountTypeStr;
    }

    public void setAccountTypeStr(String accountTypeStr) {
        this.accountTypeStr = accountTypeStr;
    }

    public String getPayFailedReason() {
        return payFailedReason;
    }

    public void setPayFailedReason(String payFailedReason) {
        this.payFailedReason = payFailedReason;
    }

    public Integer getTemplateType() {
        return templateType;
    }

    public void setTemplateType(Integer templateType) {
        this.templateType = templateType;
    }

    public BigDecimal getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(BigDecimal payAmount) {
        this.payAmount = payAmount;
    }

    /**
     * Named getIsSyncReport, so bean introspection sees a property called isSyncReport that
     * matches the field; getIsPayApply and getIsDelete follow the same pattern.
     */
    public Boolean getIsSyncReport() {
        return isSyncReport;
    }

    /**
     * The parameter name differs from the field, which is why the assignment needs no this
     * qualifier.
     */
    public void setIsSyncReport(Boolean syncReport) {
        isSyncReport = syncReport;
    }

    public String getPayCompany() {
        return payCompany;
    }

    public void setPayCompany(String payCompany) {
        this.payCompany = payCompany;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getBankNo() {
        return bankNo;
    }

    public void setBankNo(String bankNo) {
        this.bankNo = bankNo;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public Integer getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(Integer payStatus) {
        this.payStatus = payStatus;
    }

    public Long getApplyerId() {
        return applyerId;
    }

    public void setApplyerId(Long applyerId) {
        this.applyerId = applyerId;
    }

    public String getNotifyer() {
        return notifyer;
    }

    public void setNotifyer(String notifyer) {
        this.notifyer = notifyer;
    }

    public String getApplyData() {
        return applyData;
    }

    public void setApplyData(String applyData) {
        this.applyData = applyData;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    /**
     * @return id
     */
    public Long getId() {
        return id;
    }

    /**
     * @param id
     */
    public void setId(Long id) {
        // An id set here points the record at that key; leave it null on a new record if the
        // identity column is to assign one.
        this.id = id;
    }

    /**
     * @return biz_id
     */
    public Long getBizId() {
        return bizId;
    }

    /**
     * @param bizId
     */
    public void setBizId(Long bizId) {
        this.bizId = bizId;
    }

    public String getCorpId() {
        return corpId;
    }

    public void setCorpId(String corpId) {
        this.corpId = corpId;
    }

    /**
     * 获取审批编号
     *
     * @return sp_no - 审批编号
     */
    public String getSpNo() {
        return spNo;
    }

    /**
     * 设置审批编号
     *
     * @param spNo 审批编号
     */
    public void setSpNo(String spNo) {
        this.spNo = spNo;
    }

    /**
     * 获取申请提交时间
     *
     * @return apply_time - 申请提交时间
     */
    public Date getApplyTime() {
        return applyTime;
    }

    /**
     * 设置申请提交时间
     *
     * @param applyTime 申请提交时间
     */
    public void setApplyTime(Date applyTime) {
        this.applyTime = applyTime;
    }

    /**
     * 获取申请人userid
     *
     * @return applyer_wework_user_id - 申请人userid
     */
    public String getApplyerWeworkUserId() {
        return applyerWeworkUserId;
    }

    /**
     * 设置申请人userid
     *
     * @param applyerWeworkUserId 申请人userid
     */
    public void setApplyerWeworkUserId(String applyerWeworkUserId) {
        this.applyerWeworkUserId = applyerWeworkUserId;
    }

    /**
     * 获取申请人所属部门id
     *
     * @return applyer_wework_party_id - 申请人所属部门id
     */
    public String getApplyerWeworkPartyId() {
        return applyerWeworkPartyId;
    }

    /**
     * 设置申请人所属部门id
     *
     * @param applyerWeworkPartyId 申请人所属部门id
     */
    public void setApplyerWeworkPartyId(String applyerWeworkPartyId) {
        this.applyerWeworkPartyId = applyerWeworkPartyId;
    }

    /**
     * 获取审批申请类型
     *
     * @return sp_name - 审批申请类型
     */
    public String getSpName() {
        return spName;
    }

    /**
     * 设置审批申请类型
     *
     * @param spName 审批申请类型
     */
    public void setSpName(String spName) {
        this.spName = spName;
    }

    /**
     * 获取审批状态
     *
     * @return sp_status - 审批状态
     */
    public Integer getSpStatus() {
        // May return null; comparing two Integer status values with == is reliable only inside the
        // small cached range, so use equals.
        return spStatus;
    }

    /**
     * 设置审批状态
     *
     * @param spStatus 审批状态
     */
    public void setSpStatus(Integer spStatus) {
        this.spStatus = spStatus;
    }

    /**
     * 获取审批模板id
     *
     * @return template_id - 审批模板id
     */
    public String getTemplateId() {
        return templateId;
    }

    /**
     * 设置审批模板id
     *
     * @param templateId 审批模板id
     */
    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    /**
     * @return create_time
     */
    public Date getCreateTime() {
        return createTime;
    }

    /**
     * @param createTime
     */
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    /**
     * @return update_by
     */
    public Long getUpdateBy() {
        return updateBy;
    }

    /**
     * @param updateBy
     */
    public void setUpdateBy(Long updateBy) {
        this.updateBy = updateBy;
    }

    /**
     * @return update_time
     */
    public Date getUpdateTime() {
        return updateTime;
    }

    /**
     * @param updateTime
     */
    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Returns the flag as stored; unboxing it in a condition throws NullPointerException when it
     * was never set.
     */
    public Boolean getIsPayApply() {
        return isPayApply;
    }

    public String getSpInfo() {
        return spInfo;
    }

    public void setSpInfo(String spInfo) {
        this.spInfo = spInfo;
    }

    /**
     * Stores the argument as given, including null, which getIsPayApply then returns unchanged.
     */
    public void setIsPayApply(Boolean payApply) {
        isPayApply = payApply;
    }

    /**
     * Like getIsPayApply, this may return null, so check it before unboxing.
     */
    public Boolean getIsDelete() {
        return isDelete;
    }

    public void setIsDelete(Boolean delete) {
        isDelete = delete;
    }
}
