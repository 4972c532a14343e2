/*
 * Maps one row of the approve_report table onto a plain bean, with its key generated by a database
 * identity column. Each row carries an approval's bizId and spNo alongside report data: company,
 * summary, pay time, fee type, node and project text, a research name, check-loan name and
 * account, an invoice count and two amounts. Every method is an unchecked getter or setter, so
 * values, including null, are stored and returned as given. Unlike ApproveRecord it does not
 * implement Serializable.
 */
package cn.mirevo.trade.dal.approve.entity;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Column names in these annotations must match the approve_report schema, since the Java names are
 * not used for annotated fields.
 */
@Table(name = "approve_report")
public class ApproveReport {

    /**
     * Filled by the database identity column on insert; it remains null on a report not yet saved
     * unless set by hand.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "company")
    private String company;

    @Column(name = "corp_id")
    private String corpId;

    //审批编号
    @Column(name = "sp_no")
    private String spNo;

    private String summary;

    @Column(name = "pay_time")
    private Date payTime;

    @Column(name = "fee_type_name")
    private String feeTypeName;

    @Column(name = "node_str")
    private String nodeStr;

    @Column(name = "project_str")
    private String projectStr;

    @Column(name = "research_name")
    private String researchName;

    @Column(name = "check_loan_name")
    private String checkLoanName;

    @Column(name = "check_loan_account")
    private String checkLoanAccount;

    /**
     * Integer rather than int, so an unknown invoice count is null, not 0.
     */
    @Column(name = "invoice_count")
    private Integer invoiceCount;

    /**
     * amount and checkAmount are separate BigDecimal values with no rule here tying them together;
     * compare them with compareTo, since equals treats 5.0 and 5.00 as different.
     */
    private BigDecimal amount;

    @Column(name = "check_amount")
    private BigDecimal checkAmount;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_time")
    private Date updateTime;


    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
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

    /**
     * @return corp_id
     */
    public String getCorpId() {
        return corpId;
    }

    /**
     * @param corpId
     */
    public void setCorpId(String corpId) {
        this.corpId = corpId;
    }

    /**
     * @return sp_no
     */
    public String getSpNo() {
        return spNo;
    }

    /**
     * @param spNo
     */
    public void setSpNo(String spNo) {
        this.spNo = spNo;
    }

    /**
     * @return summary
     */
    public String getSummary() {
        return summary;
    }

    /**
     * @param summary
     */
    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * @return pay_time
     */
    public Date getPayTime() {
        // Returns the stored Date itself, so changes made to the returned object show up in this
        // report; createTime and updateTime behave the same.
        return payTime;
    }

    /**
     * @param payTime
     */
    public void setPayTime(Date payTime) {
        this.payTime = payTime;
    }

    /**
     * @return fee_type_name
     */
    public String getFeeTypeName() {
        return feeTypeName;
    }

    /**
     * @param feeTypeName
     */
    public void setFeeTypeName(String feeTypeName) {
        this.feeTypeName = feeTypeName;
    }

    /**
     * @return node_str
     */
    public String getNodeStr() {
        return nodeStr;
    }

    /**
     * @param nodeStr
     */
    public void setNodeStr(String nodeStr) {
        this.nodeStr = nodeStr;
    }

    /**
     * @return project_str
     */
    public String getProjectStr() {
        return projectStr;
    }

    /**
     * @param projectStr
     */
    public void setProjectStr(String projectStr) {
        this.projectStr = projectStr;
    }

    /**
     * @return research_name
     */
    public String getResearchName() {
        return researchName;
    }

    /**
     * @param researchName
     */
    public void setResearchName(String researchName) {
        this.researchName = researchName;
    }

    /**
     * @return check_loan_name
     */
    public String getCheckLoanName() {
        return checkLoanName;
    }

    /**
     * @param checkLoanName
     */
    public void setCheckLoanName(String checkLoanName) {
        this.checkLoanName = checkLoanName;
    }

    /**
     * @return check_loan_account
     */
    public String getCheckLoanAccount() {
        return checkLoanAccount;
    }

    /**
     * @param checkLoanAccount
     */
    public void setCheckLoanAccount(String checkLoanAccount) {
        this.checkLoanAccount = checkLoanAccount;
    }

    /**
     * @return invoice_count
     */
    public Integer getInvoiceCount() {
        // May return null; unboxing the result into an int throws NullPointerException when no
        // count was set.
        return invoiceCount;
    }

    /**
     * @param invoiceCount
     */
    public void setInvoiceCount(Integer invoiceCount) {
        this.invoiceCount = invoiceCount;
    }

    /**
     * @return amount
     */
    public BigDecimal getAmount() {
        // Hands back the stored BigDecimal; since BigDecimal is immutable, callers cannot change
        // the report through it.
        return amount;
    }

    /**
     * @param amount
     */
    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * @return check_amount
     */
    public BigDecimal getCheckAmount() {
        return checkAmount;
    }

    /**
     * @param checkAmount
     */
    public void setCheckAmount(BigDecimal checkAmount) {
        // Stores the value exactly as given, scale included, so 10 and 10.00 remain distinct under
        // equals.
        this.checkAmount = checkAmount;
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
}
