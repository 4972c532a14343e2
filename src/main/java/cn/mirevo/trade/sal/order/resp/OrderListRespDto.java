/*
 * Holds one order's data as a flat, mutable bean of 59 nullable fields: strings, boxed numbers,
 * Booleans and Dates. Swagger annotations label each property for the generated API documentation.
 * Values go in only through the setters and come out through the getters, which read and write the
 * fields directly with no validation, conversion or copying. Many states are stored twice, as an
 * Integer code and a String description that are set separately. equals, hashCode and toString all
 * walk the same 59 fields through the getters, so two instances are equal exactly when every field
 * matches, and their hashes then agree.
 */
package cn.mirevo.trade.sal.order.resp;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * The ApiModel annotation gives this class its title in the generated API schema. There is no
 * explicit constructor, so the implicit no-argument one leaves every field null except the two
 * Boolean flags that are initialised to false further down.
 */
@ApiModel("订单列表响应")
public class OrderListRespDto {

    /**
     * Order number, held as plain text. equals compares it no differently from any other field, so
     * two instances with the same order number but any other differing value are not equal.
     */
    @ApiModelProperty(value = "订单编号")
    private String orderNo;
    /**
     * Course, project and student fields are display values copied in by whoever fills the DTO.
     * Nothing here looks them up or checks that they agree with studentId.
     */
    @ApiModelProperty(value = "课程名称")
    private String courseName;
    @ApiModelProperty(value = "项目")
    private String bizUnitName;
    /**
     * Student identifier as a boxed Long, so it is null until set. It is the first field that
     * equals compares and the first that hashCode folds in.
     */
    @ApiModelProperty(value = "学员Id")
    private Long studentId;
    @ApiModelProperty(value = "学员")
    private String studentName;
    /**
     * Phone number as a String, stored exactly as given with no format check. toString prints it
     * in full, so any code that logs this object also logs the number.
     */
    @ApiModelProperty(value = "下单时所填学员手机号")
    private String mobile;
    /**
     * Protocol code and protocolName below are independent fields. Setting one does not update the
     * other.
     */
    @ApiModelProperty(value = "协议类型编码")
    private String protocolCode;

    @ApiModelProperty(value = "协议名称")
    private String protocolName;

    @ApiModelProperty(value = "考试类型")
    private String examTypeName;
    @ApiModelProperty(value = "开课分校")
    private String courseBranchName;
    /**
     * startDate and endDate keep the caller's Date instance. The getter returns that same object,
     * so mutating it changes this DTO's equals and hashCode results. Nothing enforces that
     * startDate comes before endDate.
     */
    @ApiModelProperty(value = "开课时间")
    private Date startDate;
    @ApiModelProperty(value = "结课时间")
    private Date endDate;
    /**
     * classHour and days are boxed Floats. Because equals goes through Float.equals, which
     * compares bit patterns, two NaN values count as equal, while 0.0f and -0.0f count as
     * different.
     */
    @ApiModelProperty(value = "课时")
    private Float classHour;
    @ApiModelProperty(value = "天数")
    private Float days;
    /**
     * Branch identifier kept as a Long, whereas salesNodeName and performanceNodeName below hold
     * names. Callers needing a name for this id must resolve it elsewhere.
     */
    @ApiModelProperty(value = "报名分校ID")
    private Long entryNodeId;
    /**
     * Numeric status code, which the annotation ties to PayStatusEnum. payStatusDesc is a separate
     * field, and nothing in this class derives one from the other, so whoever fills the DTO must
     * set both to keep them in step.
     */
    @ApiModelProperty(value = "支付状态 PayStatusEnum")
    private Integer payStatus;
    @ApiModelProperty(value = "支付状态 PayStatusEnum")
    private String payStatusDesc;
    /**
     * Same code-and-description split as payStatus, this time against RefundStatusEnum. Setting
     * refundStatus leaves refundStatusDesc untouched.
     */
    @ApiModelProperty(value = "退转状态 RefundStatusEnum")
    private Integer refundStatus;
    @ApiModelProperty(value = "退转状态 RefundStatusEnum")
    private String refundStatusDesc;
    /**
     * Money fields are whole Long values. The class does no arithmetic on them, so any relation
     * among total, discount, paid and remaining amounts holds only if the code that fills the DTO
     * computes it.
     */
    @ApiModelProperty(value = "学费合计")
    private Long totalAmount;
    @ApiModelProperty(value = "优惠金额")
    private Long discountAmount;
    @ApiModelProperty(value = "收款金额")
    private Long paidAmount;
    /**
     * Stored exactly as set. It is not recomputed here from totalAmount, discountAmount and
     * paidAmount. For example, setting total 1000, discount 100 and paid 500 leaves remainAmount
     * null until a caller sets it.
     */
    @ApiModelProperty(value = "尾款")
    private Long remainAmount;
    @ApiModelProperty(value = "协议订单编号")
    private String protocolOrderNo;
    /**
     * Salesperson id, paired with salesName and salesNodeName below. All three are set separately
     * and never cross-checked.
     */
    @ApiModelProperty(value = "成单人id")
    private Long salesId;
    @ApiModelProperty(value = "成单人")
    private String salesName;
    /**
     * salesNodeName and performanceNodeName are separate String fields. They may hold the same
     * branch name or different ones, and equals compares each on its own.
     */
    @ApiModelProperty(value = "成单分校")
    private String salesNodeName;
    @ApiModelProperty(value = "业绩分校")
    private String performanceNodeName;
    @ApiModelProperty(value = "代理商")
    private String agentMerchant;
    @ApiModelProperty(value = "备注信息")
    private String remark;
    /**
     * creatorName and updaterName hold people as Strings, not ids, while updateTime and createTime
     * below hold the matching timestamps as Dates.
     */
    @ApiModelProperty(value = "创建人")
    private String creatorName;
    @ApiModelProperty(value = "产品类型")
    private String productTypeName;
    @ApiModelProperty(value = "更新人id")
    private String updaterName;
    @ApiModelProperty(value = "更新时间")
    private Date updateTime;
    @ApiModelProperty(value = "创建时间")
    private Date createTime;
    /**
     * Initialised to false rather than null, so a freshly built DTO reports false until set. A
     * later setter call with null still replaces it with null.
     */
    @ApiModelProperty(value = "查看成绩")
    private Boolean canQueryScore = false;
    /**
     * Same default of false as canQueryScore. Two new instances therefore match on both flags in
     * equals, and each flag adds the hash of Boolean.FALSE in hashCode.
     */
    @ApiModelProperty(value = "发起支付")
    private Boolean canPayRequest = false;
    /**
     * Customer number, kept as a String. Nothing in this class links it to studentId.
     */
    @ApiModelProperty(value = "客户中心Num")
    private String customerNum;
    
    /**
     * Order number of a related source order, stored as free text with no check that such an order
     * exists.
     */
    @ApiModelProperty(value = "源订单")
    private String originOrderNo;
    
    /**
     * Integer verification status, paired with verifyStatusDesc on the next field. The two are set
     * separately.
     */
    @ApiModelProperty(value = "实名认证状态")
    private Integer verifyStatus;
    /**
     * Text for verifyStatus. Unlike most fields it carries no ApiModelProperty, but equals,
     * hashCode and toString still include it.
     */
    private String verifyStatusDesc;

    /**
     * Integer signing status, paired with signStatusDesc. As with the other status pairs, the code
     * and its text are filled independently.
     */
    @ApiModelProperty(value = "签署状态")
    private Integer signStatus;
    
    private String signStatusDesc;

    /**
     * approveStatus, approveStatusDesc and approveNo form a group. The first is a numeric code,
     * and the other two are Strings set on their own.
     */
    @ApiModelProperty(value = "签署状态")
    private Integer approveStatus;
    @ApiModelProperty(value = "签署状态")
    private String approveStatusDesc;
    @ApiModelProperty(value = "签署状态")
    private String approveNo;
    /**
     * Integer code with a matching orderTypeDesc text. No mapping between the two exists in this
     * class.
     */
    @ApiModelProperty(value = "订单状态")
    private Integer orderType;
    @ApiModelProperty(value = "订单状态")
    private String orderTypeDesc;
    /**
     * Boxed Boolean with no initial value, so unlike the two flags above it has three states:
     * true, false, or null when never set.
     */
    @ApiModelProperty(value = "首付款状态")
    private Boolean downPaidStatus;
    /**
     * Kept as an Integer rather than a Boolean, so callers compare it with whatever codes the
     * filler uses. priceSpreadAmount beside it is a Long amount that is stored independently of
     * it.
     */
    @ApiModelProperty(value = "是否发生过退差价")
    private Integer isRefundPriceSpread;
    @ApiModelProperty(value = "退差价总额")
    private Long priceSpreadAmount;
    /**
     * Fee amount as a Long, stored apart from totalAmount. Whether it is part of the total is not
     * decided here.
     */
    @ApiModelProperty(value = "住宿费")
    private Long stayFee;
    /**
     * Integer flag, not a Boolean. Null means unset, and any other value is passed through
     * unchanged.
     */
    @ApiModelProperty(value = "是否在班")
    private Integer isInClass;

    /**
     * Integer invoice status, paired with invoiceStatusDesc. Both must be set by the caller to
     * agree.
     */
    @ApiModelProperty(value = "发票状态")
    private Integer invoiceStatus;
    @ApiModelProperty(value = "发票状态")
    private String invoiceStatusDesc;
    /**
     * Branch id as a Long, separate from entryNodeId. Each is compared on its own in equals.
     */
    @ApiModelProperty(value = "签署分校")
    private Long signNodeId;
    /**
     * Integer flag, null when unset. It shares the same pass-through handling as isInClass.
     */
    @ApiModelProperty(value = "是否老员学")
    private Integer isOldStudent;
    /**
     * Free-form String tag, compared character for character in equals.
     */
    @ApiModelProperty(value = "公司标签")
    private String companyTag;

    /**
     * Integer status with no description field paired with it, unlike invoiceStatus. It is the
     * last field toString prints.
     */
    @ApiModelProperty(value = "开具状态")
    private Integer issuanceStatus;

    /**
     * Getters return each field exactly as stored, null included. Boolean, Integer, Long and Float
     * come back boxed, so callers that unbox them, for example with an int comparison, must check
     * for null first to avoid a NullPointerException.
     */
    public String getOrderNo() {
        return orderNo;
    }

    public String getCourseName() {
        return courseName;
    }

    public String getBizUnitName() {
        return bizUnitName;
    }

    public Long getStudentId() {
        return studentId;
    }

    public String getStudentName() {
        return studentName;
    }

    public String getMobile() {
        return mobile;
    }

    public String getProtocolCode() {
        return protocolCode;
    }

    public String getProtocolName() {
        return protocolName;
    }

    public String getExamTypeName() {
        return examTypeName;
    }

    public String getCourseBranchName() {
        return courseBranchName;
    }

    /**
     * Returns the stored Date itself, not a copy. A caller that mutates it changes this DTO,
     * including its hashCode.
     */
    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * Float is returned boxed. Converting it with floatValue on a null result throws, so check for
     * null before arithmetic.
     */
    public Float getClassHour() {
        return classHour;
    }

    public Float getDays() {
        return days;
    }

    public Long getEntryNodeId() {
        return entryNodeId;
    }

    public Integer getPayStatus() {
        return payStatus;
    }

    public String getPayStatusDesc() {
        return payStatusDesc;
    }

    public Integer getRefundStatus() {
        return refundStatus;
    }

    public String getRefundStatusDesc() {
        return refundStatusDesc;
    }

    public Long getTotalAmount() {
        return totalAmount;
    }

    public Long getDiscountAmount() {
        return discountAmount;
    }

    public Long getPaidAmount() {
        return paidAmount;
    }

    public Long getRemainAmount() {
        return remainAmount;
    }

    public String getProtocolOrderNo() {
        return protocolOrderNo;
    }

    public Long getSalesId() {
        return salesId;
    }

    public String getSalesName() {
        return salesName;
    }

    public String getSalesNodeName() {
        return salesNodeName;
    }

    public String getPerformanceNodeName() {
        return performanceNodeName;
    }

    public String getAgentMerchant() {
        return agentMerchant;
    }

    public String getRemark() {
        return remark;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public String getProductTypeName() {
        return productTypeName;
    }

    public String getUpdaterName() {
        return updaterName;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    /**
     * Returns false for a new instance because of the field initialiser, and null only after
     * setCanQueryScore(null).
     */
    public Boolean getCanQueryScore() {
        return canQueryScore;
    }

    public Boolean getCanPayRequest() {
        return canPayRequest;
    }

    public String getCustomerNum() {
        return customerNum;
    }

    public String getOriginOrderNo() {
        return originOrderNo;
    }

    public Integer getVerifyStatus() {
        return verifyStatus;
    }

    public String getVerifyStatusDesc() {
        return verifyStatusDesc;
    }

    public Integer getSignStatus() {
        return signStatus;
    }

    public String getSignStatusDesc() {
        return signStatusDesc;
    }

    public Integer getApproveStatus() {
        return approveStatus;
    }

    public String getApproveStatusDesc() {
        return approveStatusDesc;
    }

    public String getApproveNo() {
        return approveNo;
    }

    public Integer getOrderType() {
        return orderType;
    }

    public String getOrderTypeDesc() {
        return orderTypeDesc;
    }

    public Boolean getDownPaidStatus() {
        return downPaidStatus;
    }

    public Integer getIsRefundPriceSpread() {
        return isRefundPriceSpread;
    }

    public Long getPriceSpreadAmount() {
        return priceSpreadAmount;
    }

    public Long getStayFee() {
        return stayFee;
    }

    public Integer getIsInClass() {
        return isInClass;
    }

    public Integer getInvoiceStatus() {
        return invoiceStatus;
    }

    public String getInvoiceStatusDesc() {
        return invoiceStatusDesc;
    }

    public Long getSignNodeId() {
        return signNodeId;
    }

    public Integer getIsOldStudent() {
        return isOldStudent;
    }

    public String getCompanyTag() {
        return companyTag;
    }

    public Integer getIssuanceStatus() {
        return issuanceStatus;
    }

    /**
     * Setters assign the argument directly, with no null check, trimming or validation. The final
     * modifier only stops the method body from reassigning the parameter and places no limit on
     * callers.
     */
    public void setOrderNo(final String orderNo) {
        this.orderNo = orderNo;
    }

    public void setCourseName(final String courseName) {
        this.courseName = courseName;
    }

    public void setBizUnitName(final String bizUnitName) {
        this.bizUnitName = bizUnitName;
    }

    public void setStudentId(final Long studentId) {
        this.studentId = studentId;
    }

    public void setStudentName(final String studentName) {
        this.studentName = studentName;
    }

    public void setMobile(final String mobile) {
        this.mobile = mobile;
    }

    public void setProtocolCode(final String protocolCode) {
        this.protocolCode = protocolCode;
    }

    public void setProtocolName(final String protocolName) {
        this.protocolName = protocolName;
    }

    public void setExamTypeName(final String examTypeName) {
        this.examTypeName = examTypeName;
    }

    public void setCourseBranchName(final String courseBranchName) {
        this.courseBranchName = courseBranchName;
    }

    /**
     * Stores the caller's Date reference. If the caller later changes that Date, the change shows
     * through this DTO.
     */
    public void setStartDate(final Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(final Date endDate) {
        this.endDate = endDate;
    }

    public void setClassHour(final Float classHour) {
        this.classHour = classHour;
    }

    public void setDays(final Float days) {
        this.days = days;
    }

    public void setEntryNodeId(final Long entryNodeId) {
        this.entryNodeId = entryNodeId;
    }

    public void setPayStatus(final Integer payStatus) {
        this.payStatus = payStatus;
    }

    public void setPayStatusDesc(final String payStatusDesc) {
        this.payStatusDesc = payStatusDesc;
    }

    public void setRefundStatus(final Integer refundStatus) {
        this.refundStatus = refundStatus;
    }

    public void setRefundStatusDesc(final String refundStatusDesc) {
        this.refundStatusDesc = refundStatusDesc;
    }

    public void setTotalAmount(final Long totalAmount) {
        this.totalAmount = totalAmount;
    }

    public void setDiscountAmount(final Long discountAmount) {
        this.discountAmount = discountAmount;
    }

    public void setPaidAmount(final Long paidAmount) {
        this.paidAmount = paidAmount;
    }

    /**
     * Accepts any value, including one that disagrees with totalAmount minus discountAmount minus
     * paidAmount, because no cross-check is made.
     */
    public void setRemainAmount(final Long remainAmount) {
        this.remainAmount = remainAmount;
    }

    public void setProtocolOrderNo(final String protocolOrderNo) {
        this.protocolOrderNo = protocolOrderNo;
    }

    public void setSalesId(final Long salesId) {
        this.salesId = salesId;
    }

    public void setSalesName(final String salesName) {
        this.salesName = salesName;
    }

    public void setSalesNodeName(final String salesNodeName) {
        this.salesNodeName = salesNodeName;
    }

    public void setPerformanceNodeName(final String performanceNodeName) {
        this.performanceNodeName = performanceNodeName;
    }

    public void setAgentMerchant(final String agentMerchant) {
        this.agentMerchant = agentMerchant;
    }

    public void setRemark(final String remark) {
        this.remark = remark;
    }

    public void setCreatorName(final String creatorName) {
        this.creatorName = creatorName;
    }

    public void setProductTypeName(final String productTypeName) {
        this.productTypeName = productTypeName;
    }

    public void setUpdaterName(final String updaterName) {
        this.updaterName = updaterName;
    }

    public void setUpdateTime(final Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setCreateTime(final Date createTime) {
        this.createTime = createTime;
    }

    /**
     * Passing null here overrides the false default, after which getCanQueryScore returns null.
     */
    public void setCanQueryScore(final Boolean canQueryScore) {
        this.canQueryScore = canQueryScore;
    }

    public void setCanPayRequest(final Boolean canPayRequest) {
        this.canPayRequest = canPayRequest;
    }

    public void setCustomerNum(final String customerNum) {
        this.customerNum = customerNum;
    }

    public void setOriginOrderNo(final String originOrderNo) {
        this.originOrderNo = originOrderNo;
    }

    public void setVerifyStatus(final Integer verifyStatus) {
        this.verifyStatus = verifyStatus;
    }

    public void setVerifyStatusDesc(final String verifyStatusDesc) {
        this.verifyStatusDesc = verifyStatusDesc;
    }

    public void setSignStatus(final Integer signStatus) {
        this.signStatus = signStatus;
    }

    public void setSignStatusDesc(final String signStatusDesc) {
        this.signStatusDesc = signStatusDesc;
    }

    public void setApproveStatus(final Integer approveStatus) {
        this.approveStatus = approveStatus;
    }

    public void setApproveStatusDesc(final String approveStatusDesc) {
        this.approveStatusDesc = approveStatusDesc;
    }

    public void setApproveNo(final String approveNo) {
        this.approveNo = approveNo;
    }

    public void setOrderType(final Integer orderType) {
        this.orderType = orderType;
    }

    public void setOrderTypeDesc(final String orderTypeDesc) {
        this.orderTypeDesc = orderTypeDesc;
    }

    /**
     * Accepts null as well as true and false. The three-state meaning described at the field
     * applies from then on.
     */
    public void setDownPaidStatus(final Boolean downPaidStatus) {
        this.downPaidStatus = downPaidStatus;
    }

    public void setIsRefundPriceSpread(final Integer isRefundPriceSpread) {
        this.isRefundPriceSpread = isRefundPriceSpread;
    }

    public void setPriceSpreadAmount(final Long priceSpreadAmount) {
        this.priceSpreadAmount = priceSpreadAmount;
    }

    public void setStayFee(final Long stayFee) {
        this.stayFee = stayFee;
    }

    public void setIsInClass(final Integer isInClass) {
        this.isInClass = isInClass;
    }

    public void setInvoiceStatus(final Integer invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public void setInvoiceStatusDesc(final String invoiceStatusDesc) {
        this.invoiceStatusDesc = invoiceStatusDesc;
    }

    public void setSignNodeId(final Long signNodeId) {
        this.signNodeId = signNodeId;
    }

    public void setIsOldStudent(final Integer isOldStudent) {
        this.isOldStudent = isOldStudent;
    }

    public void setCompanyTag(final String companyTag) {
        this.companyTag = companyTag;
    }

    public void setIssuanceStatus(final Integer issuanceStatus) {
        this.issuanceStatus = issuanceStatus;
    }

    /**
     * Compares all 59 fields, one by one through the getters, and returns false at the first
     * mismatch. Numeric, Boolean and id fields come first, then the String and Date fields, in the
     * same order hashCode uses, which keeps equal objects hashing alike.
     */
    @Override
    public boolean equals(final Object o) {
        // Identity shortcut. The same reference is always equal to itself, so no field needs
        // checking.
        if (o == this) {
            return true;
        }
        // instanceof is false for null, so a null argument returns false here without a separate
        // null check.
        if (!(o instanceof OrderListRespDto)) {
            return false;
        }
        OrderListRespDto other = (OrderListRespDto) o;
        // Asks the other object whether it accepts this class. A subclass that overrides canEqual
        // to require its own type then makes both directions return false, which keeps equals
        // symmetric between parent and subclass.
        if (!other.canEqual((Object) this)) {
            return false;
        }
        // Each check is null-safe: two nulls match, null against a value is a mismatch, and
        // otherwise the field type's own equals decides. For example, studentId 5 against 5
        // passes, and null against 5 returns false.
        Object this$studentId = this.getStudentId();
        Object other$studentId = other.getStudentId();
        if (this$studentId == null ? other$studentId != null : !this$studentId.equals(other$studentId)) {
            return false;
        }
        // Float.equals compares the float bit patterns, so NaN matches NaN but 0.0f does not match
        // -0.0f.
        Object this$classHour = this.getClassHour();
        Object other$classHour = other.getClassHour();
        if (this$classHour == null ? other$classHour != null : !this$classHour.equals(other$classHour)) {
            return false;
        }
        Object this$days = this.getDays();
        Object other$days = other.getDays();
        if (this$days == null ? other$days != null : !this$days.equals(other$days)) {
            return false;
        }
        Object this$entryNodeId = this.getEntryNodeId();
        Object other$entryNodeId = other.getEntryNodeId();
        if (this$entryNodeId == null ? other$entryNodeId != null : !this$entryNodeId.equals(other$entryNodeId)) {
            return false;
        }
        Object this$payStatus = this.getPayStatus();
        Object other$payStatus = other.getPayStatus();
        if (this$payStatus == null ? other$payStatus != null : !this$payStatus.equals(other$payStatus)) {
            return false;
        }
        Object this$refundStatus = this.getRefundStatus();
        Object other$refundStatus = other.getRefundStatus();
        if (this$refundStatus == null ? other$refundStatus != null : !this$refundStatus.equals(other$refundStatus)) {
            return false;
        }
        Object this$totalAmount = this.getTotalAmount();
        Object other$totalAmount = other.getTotalAmount();
        if (this$totalAmount == null ? other$totalAmount != null : !this$totalAmount.equals(other$totalAmount)) {
            return false;
        }
        Object this$discountAmount = this.getDiscountAmount();
        Object other$discountAmount = other.getDiscountAmount();
        if (this$discountAmount == null ? other$discountAmount != null
                : !this$discountAmount.equals(other$discountAmount)) {
            return false;
        }
        Object this$paidAmount = this.getPaidAmount();
        Object other$paidAmount = other.getPaidAmount();
        if (this$paidAmount == null ? other$paidAmount != null : !this$paidAmount.equals(other$paidAmount)) {
            return false;
        }
        Object this$remainAmount = this.getRemainAmount();
        Object other$remainAmount = other.getRemainAmount();
        if (this$remainAmount == null ? other$remainAmount != null : !this$remainAmount.equals(other$remainAmount)) {
            return false;
        }
        Object this$salesId = this.getSalesId();
        Object other$salesId = other.getSalesId();
        if (this$salesId == null ? other$salesId != null : !this$salesId.equals(other$salesId)) {
            return false;
        }
        // Both Boolean flags start at false, so they match between two untouched instances. One
        // set to null against one left at false is a mismatch.
        Object this$canQueryScore = this.getCanQueryScore();
        Object other$canQueryScore = other.getCanQueryScore();
        if (this$canQueryScore == null ? other$canQueryScore != null : !this$canQueryScore.equals(other$canQueryScore)) {
            return false;
        }
        Object this$canPayRequest = this.getCanPayRequest();
        Object other$canPayRequest = other.getCanPayRequest();
        if (this$canPayRequest == null ? other$canPayRequest != null : !this$canPayRequest.equals(other$canPayRequest)) {
            return false;
        }
        Object this$verifyStatus = this.getVerifyStatus();
        Object other$verifyStatus = other.getVerifyStatus();
        if (this$verifyStatus == null ? other$verifyStatus != null : !this$verifyStatus.equals(other$verifyStatus)) {
            return false;
        }
        Object this$signStatus = this.getSignStatus();
        Object other$signStatus = other.getSignStatus();
        if (this$signStatus == null ? other$signStatus != null : !this$signStatus.equals(other$signStatus)) {
            return false;
        }
        Object this$approveStatus = this.getApproveStatus();
        Object other$approveStatus = other.getApproveStatus();
        if (this$approveStatus == null ? other$approveStatus != null : !this$approveStatus.equals(other$approveStatus)) {
            return false;
        }
        Object this$orderType = this.getOrderType();
        Object other$orderType = other.getOrderType();
        if (this$orderType == null ? other$orderType != null : !this$orderType.equals(other$orderType)) {
            return false;
        }
        Object this$downPaidStatus = this.getDownPaidStatus();
        Object other$downPaidStatus = other.getDownPaidStatus();
        if (this$downPaidStatus == null ? other$downPaidStatus != null
                : !this$downPaidStatus.equals(other$downPaidStatus)) {
            return false;
        }
        Object this$isRefundPriceSpread = this.getIsRefundPriceSpread();
        Object other$isRefundPriceSpread = other.getIsRefundPriceSpread();
        if (this$isRefundPriceSpread == null ? other$isRefundPriceSpread != null
                : !this$isRefundPriceSpread.equals(other$isRefundPriceSpread)) {
            return false;
        }
        Object this$priceSpreadAmount = this.getPriceSpreadAmount();
        Object other$priceSpreadAmount = other.getPriceSpreadAmount();
        if (this$priceSpreadAmount == null ? other$priceSpreadAmount != null
                : !this$priceSpreadAmount.equals(other$priceSpreadAmount)) {
            return false;
        }
        Object this$stayFee = this.getStayFee();
        Object other$stayFee = other.getStayFee();
        if (this$stayFee == null ? other$stayFee != null : !this$stayFee.equals(other$stayFee)) {
            return false;
        }
        Object this$isInClass = this.getIsInClass();
        Object other$isInClass = other.getIsInClass();
        if (this$isInClass == null ? other$isInClass != null : !this$isInClass.equals(other$isInClass)) {
            return false;
        }
        Object this$invoiceStatus = this.getInvoiceStatus();
        Object other$invoiceStatus = other.getInvoiceStatus();
        if (this$invoiceStatus == null ? other$invoiceStatus != null
                : !this$invoiceStatus.equals(other$invoiceStatus)) {
            return false;
        }
        Object this$signNodeId = this.getSignNodeId();
        Object other$signNodeId = other.getSignNodeId();
        if (this$signNodeId == null ? other$signNodeId != null : !this$signNodeId.equals(other$signNodeId)) {
            return false;
        }
        Object this$isOldStudent = this.getIsOldStudent();
        Object other$isOldStudent = other.getIsOldStudent();
        if (this$isOldStudent == null ? other$isOldStudent != null : !this$isOldStudent.equals(other$isOldStudent)) {
            return false;
        }
        Object this$issuanceStatus = this.getIssuanceStatus();
        Object other$issuanceStatus = other.getIssuanceStatus();
        if (this$issuanceStatus == null ? other$issuanceStatus != null
                : !this$issuanceStatus.equals(other$issuanceStatus)) {
            return false;
        }
        // The String and Date fields start here. Strings compare by exact characters and case, so
        // "A1" and "a1" differ.
        Object this$orderNo = this.getOrderNo();
        Object other$orderNo = other.getOrderNo();
        if (this$orderNo == null ? other$orderNo != null : !this$orderNo.equals(other$orderNo)) {
            return false;
        }
        Object this$courseName = this.getCourseName();
        Object other$courseName = other.getCourseName();
        if (this$courseName == null ? other$courseName != null : !this$courseName.equals(other$courseName)) {
            return false;
        }
        Object this$bizUnitName = this.getBizUnitName();
        Object other$bizUnitName = other.getBizUnitName();
        if (this$bizUnitName == null ? other$bizUnitName != null : !this$bizUnitName.equals(other$bizUnitName)) {
            return false;
        }
        Object this$studentName = this.getStudentName();
        Object other$studentName = other.getStudentName();
        if (this$studentName == null ? other$studentName != null : !this$studentName.equals(other$studentName)) {
            return false;
        }
        Object this$mobile = this.getMobile();
        Object other$mobile = other.getMobile();
        if (this$mobile == null ? other$mobile != null : !this$mobile.equals(other$mobile)) {
            return false;
        }
        Object this$protocolCode = this.getProtocolCode();
        Object other$protocolCode = other.getProtocolCode();
        if (this$protocolCode == null ? other$protocolCode != null : !this$protocolCode.equals(other$protocolCode)) {
            return false;
        }
        Object this$protocolName = this.getProtocolName();
        Object other$protocolName = other.getProtocolName();
        if (this$protocolName == null ? other$protocolName != null : !this$protocolName.equals(other$protocolName)) {
            return false;
        }
        Object this$examTypeName = this.getExamTypeName();
        Object other$examTypeName = other.getExamTypeName();
        if (this$examTypeName == null ? other$examTypeName != null : !this$examTypeName.equals(other$examTypeName)) {
            return false;
        }
        Object this$courseBranchName = this.getCourseBranchName();
        Object other$courseBranchName = other.getCourseBranchName();
        if (this$courseBranchName == null ? other$courseBranchName != null
                : !this$courseBranchName.equals(other$courseBranchName)) {
            return false;
        }
        // Date.equals compares millisecond timestamps, so two different Date objects for the same
        // instant match.
        Object this$startDate = this.getStartDate();
        Object other$startDate = other.getStartDate();
        if (this$startDate == null ? other$startDate != null : !this$startDate.equals(other$startDate)) {
            return false;
        }
        Object this$endDate = this.getEndDate();
        Object other$endDate = other.getEndDate();
        if (this$endDate == null ? other$endDate != null : !this$endDate.equals(other$endDate)) {
            return false;
        }
        Object this$payStatusDesc = this.getPayStatusDesc();
        Object other$payStatusDesc = other.getPayStatusDesc();
        if (this$payStatusDesc == null ? other$payStatusDesc != null : !this$payStatusDesc.equals(other$payStatusDesc)) {
            return false;
        }
        Object this$refundStatusDesc = this.getRefundStatusDesc();
        Object other$refundStatusDesc = other.getRefundStatusDesc();
        if (this$refundStatusDesc == null ? other$refundStatusDesc != null
                : !this$refundStatusDesc.equals(other$refundStatusDesc)) {
            return false;
        }
        Object this$protocolOrderNo = this.getProtocolOrderNo();
        Object other$protocolOrderNo = other.getProtocolOrderNo();
        if (this$protocolOrderNo == null ? other$protocolOrderNo != null
                : !this$protocolOrderNo.equals(other$protocolOrderNo)) {
            return false;
        }
        Object this$salesName = this.getSalesName();
        Object other$salesName = other.getSalesName();
        if (this$salesName == null ? other$salesName != null : !this$salesName.equals(other$salesName)) {
            return false;
        }
        Object this$salesNodeName = this.getSalesNodeName();
        Object other$salesNodeName = other.getSalesNodeName();
        if (this$salesNodeName == null ? other$salesNodeName != null : !this$salesNodeName.equals(other$salesNodeName)) {
            return false;
        }
        Object this$performanceNodeName = this.getPerformanceNodeName();
        Object other$performanceNodeName = other.getPerformanceNodeName();
        if (this$performanceNodeName == null ? other$performanceNodeName != null
                : !this$performanceNodeName.equals(other$performanceNodeName)) {
            return false;
        }
        Object this$agentMerchant = this.getAgentMerchant();
        Object other$agentMerchant = other.getAgentMerchant();
        if (this$agentMerchant == null ? other$agentMerchant != null : !this$agentMerchant.equals(other$agentMerchant)) {
            return false;
        }
        Object this$remark = this.getRemark();
        Object other$remark = other.getRemark();
        if (this$remark == null ? other$remark != null : !this$remark.equals(other$remark)) {
            return false;
        }
        Object this$creatorName = this.getCreatorName();
        Object other$creatorName = other.getCreatorName();
        if (this$creatorName == null ? other$creatorName != null : !this$creatorName.equals(other$creatorName)) {
            return false;
        }
        Object this$productTypeName = this.getProductTypeName();
        Object other$productTypeName = other.getProductTypeName();
        if (this$productTypeName == null ? other$productTypeName != null
                : !this$productTypeName.equals(other$productTypeName)) {
            return false;
        }
        Object this$updaterName = this.getUpdaterName();
        Object other$updaterName = other.getUpdaterName();
        if (this$updaterName == null ? other$updaterName != null : !this$updaterName.equals(other$updaterName)) {
            return false;
        }
        // updateTime and createTime take part too, so two otherwise identical rows with different
        // timestamps are not equal.
        Object this$updateTime = this.getUpdateTime();
        Object other$updateTime = other.getUpdateTime();
        if (this$updateTime == null ? other$updateTime != null : !this$updateTime.equals(other$updateTime)) {
            return false;
        }
        Object this$createTime = this.getCreateTime();
        Object other$createTime = other.getCreateTime();
        if (this$createTime == null ? other$createTime != null : !this$createTime.equals(other$createTime)) {
            return false;
        }
        Object this$customerNum = this.getCustomerNum();
        Object other$customerNum = other.getCustomerNum();
        if (this$customerNum == null ? other$customerNum != null : !this$customerNum.equals(other$customerNum)) {
            return false;
        }
        Object this$originOrderNo = this.getOriginOrderNo();
        Object other$originOrderNo = other.getOriginOrderNo();
        if (this$originOrderNo == null ? other$originOrderNo != null : !this$originOrderNo.equals(other$originOrderNo)) {
            return false;
        }
        Object this$verifyStatusDesc = this.getVerifyStatusDesc();
        Object other$verifyStatusDesc = other.getVerifyStatusDesc();
        if (this$verifyStatusDesc == null ? other$verifyStatusDesc != null
                : !this$verifyStatusDesc.equals(other$verifyStatusDesc)) {
            return false;
        }
        Object this$signStatusDesc = this.getSignStatusDesc();
        Object other$signStatusDesc = other.getSignStatusDesc();
        if (this$signStatusDesc == null ? other$signStatusDesc != null
                : !this$signStatusDesc.equals(other$signStatusDesc)) {
            return false;
        }
        Object this$approveStatusDesc = this.getApproveStatusDesc();
        Object other$approveStatusDesc = other.getApproveStatusDesc();
        if (this$approveStatusDesc == null ? other$approveStatusDesc != null
                : !this$approveStatusDesc.equals(other$approveStatusDesc)) {
            return false;
        }
        Object this$approveNo = this.getApproveNo();
        Object other$approveNo = other.getApproveNo();
        if (this$approveNo == null ? other$approveNo != null : !this$approveNo.equals(other$approveNo)) {
            return false;
        }
        Object this$orderTypeDesc = this.getOrderTypeDesc();
        Object other$orderTypeDesc = other.getOrderTypeDesc();
        if (this$orderTypeDesc == null ? other$orderTypeDesc != null : !this$orderTypeDesc.equals(other$orderTypeDesc)) {
            return false;
        }
        Object this$invoiceStatusDesc = this.getInvoiceStatusDesc();
        Object other$invoiceStatusDesc = other.getInvoiceStatusDesc();
        if (this$invoiceStatusDesc == null ? other$invoiceStatusDesc != null
                : !this$invoiceStatusDesc.equals(other$invoiceStatusDesc)) {
            return false;
        }
        Object this$companyTag = this.getCompanyTag();
        Object other$companyTag = other.getCompanyTag();
        if (this$companyTag == null ? other$companyTag != null : !this$companyTag.equals(other$companyTag)) {
            return false;
        }
        // Reached only when every one of the 59 fields has matched.
        return true;
    }

    /**
     * Hook used by equals. It returns true for any OrderListRespDto, including subclasses, unless
     * a subclass overrides it.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof OrderListRespDto;
    }

    /**
     * Folds every field into an int in the same order equals checks them. Each step multiplies the
     * running result by 59 and adds the field's hash, or 43 for null. Overflow wraps silently in
     * int arithmetic, and the result is consistent with equals because both use the same fields.
     */
    @Override
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $studentId = this.getStudentId();
        // Worked example with only the first two fields null: start at 1, then 1 * 59 + 43 = 102
        // after studentId, and 102 * 59 + 43 = 6061 after classHour. Each further field continues
        // the same way.
        result = result * 59 + ($studentId == null ? 43 : $studentId.hashCode());
        Object $classHour = this.getClassHour();
        result = result * 59 + ($classHour == null ? 43 : $classHour.hashCode());
        Object $days = this.getDays();
        result = result * 59 + ($days == null ? 43 : $days.hashCode());
        Object $entryNodeId = this.getEntryNodeId();
        result = result * 59 + ($entryNodeId == null ? 43 : $entryNodeId.hashCode());
        Object $payStatus = this.getPayStatus();
        result = result * 59 + ($payStatus == null ? 43 : $payStatus.hashCode());
        Object $refundStatus = this.getRefundStatus();
        result = result * 59 + ($refundStatus == null ? 43 : $refundStatus.hashCode());
        // For a Long, hashCode is the value XOR its upper 32 bits. A small non-negative amount
        // such as 1000 therefore contributes exactly 1000.
        Object $totalAmount = this.getTotalAmount();
        result = result * 59 + ($totalAmount == null ? 43 : $totalAmount.hashCode());
        Object $discountAmount = this.getDiscountAmount();
        result = result * 59 + ($discountAmount == null ? 43 : $discountAmount.hashCode());
        Object $paidAmount = this.getPaidAmount();
        result = result * 59 + ($paidAmount == null ? 43 : $paidAmount.hashCode());
        Object $remainAmount = this.getRemainAmount();
        result = result * 59 + ($remainAmount == null ? 43 : $remainAmount.hashCode());
        Object $salesId = this.getSalesId();
        result = result * 59 + ($salesId == null ? 43 : $salesId.hashCode());
        // Boolean hashes are 1231 for true and 1237 for false, so the default false flag adds 1237
        // at this step.
        Object $canQueryScore = this.getCanQueryScore();
        result = result * 59 + ($canQueryScore == null ? 43 : $canQueryScore.hashCode());
        Object $canPayRequest = this.getCanPayRequest();
        result = result * 59 + ($canPayRequest == null ? 43 : $canPayRequest.hashCode());
        Object $verifyStatus = this.getVerifyStatus();
        result = result * 59 + ($verifyStatus == null ? 43 : $verifyStatus.hashCode());
        Object $signStatus = this.getSignStatus();
        result = result * 59 + ($signStatus == null ? 43 : $signStatus.hashCode());
        Object $approveStatus = this.getApproveStatus();
        result = result * 59 + ($approveStatus == null ? 43 : $approveStatus.hashCode());
        Object $orderType = this.getOrderType();
        result = result * 59 + ($orderType == null ? 43 : $orderType.hashCode());
        Object $downPaidStatus = this.getDownPaidStatus();
        result = result * 59 + ($downPaidStatus == null ? 43 : $downPaidStatus.hashCode());
        Object $isRefundPriceSpread = this.getIsRefundPriceSpread();
        result = result * 59 + ($isRefundPriceSpread == null ? 43 : $isRefundPriceSpread.hashCode());
        Object $priceSpreadAmount = this.getPriceSpreadAmount();
        result = result * 59 + ($priceSpreadAmount == null ? 43 : $priceSpreadAmount.hashCode());
        Object $stayFee = this.getStayFee();
        result = result * 59 + ($stayFee == null ? 43 : $stayFee.hashCode());
        Object $isInClass = this.getIsInClass();
        result = result * 59 + ($isInClass == null ? 43 : $isInClass.hashCode());
        Object $invoiceStatus = this.getInvoiceStatus();
        result = result * 59 + ($invoiceStatus == null ? 43 : $invoiceStatus.hashCode());
        Object $signNodeId = this.getSignNodeId();
        result = result * 59 + ($signNodeId == null ? 43 : $signNodeId.hashCode());
        Object $isOldStudent = this.getIsOldStudent();
        result = result * 59 + ($isOldStudent == null ? 43 : $isOldStudent.hashCode());
        Object $issuanceStatus = this.getIssuanceStatus();
        result = result * 59 + ($issuanceStatus == null ? 43 : $issuanceStatus.hashCode());
        Object $orderNo = this.getOrderNo();
        result = result * 59 + ($orderNo == null ? 43 : $orderNo.hashCode());
        Object $courseName = this.getCourseName();
        result = result * 59 + ($courseName == null ? 43 : $courseName.hashCode());
        Object $bizUnitName = this.getBizUnitName();
        result = result * 59 + ($bizUnitName == null ? 43 : $bizUnitName.hashCode());
        Object $studentName = this.getStudentName();
        result = result * 59 + ($studentName == null ? 43 : $studentName.hashCode());
        Object $mobile = this.getMobile();
        result = result * 59 + ($mobile == null ? 43 : $mobile.hashCode());
        Object $protocolCode = this.getProtocolCode();
        result = result * 59 + ($protocolCode == null ? 43 : $protocolCode.hashCode());
        Object $protocolName = this.getProtocolName();
        result = result * 59 + ($protocolName == null ? 43 : $protocolName.hashCode());
        Object $examTypeName = this.getExamTypeName();
        result = result * 59 + ($examTypeName == null ? 43 : $examTypeName.hashCode());
        Object $courseBranchName = this.getCourseBranchName();
        result = result * 59 + ($courseBranchName == null ? 43 : $courseBranchName.hashCode());
        Object $startDate = this.getStartDate();
        result = result * 59 + ($startDate == null ? 43 : $startDate.hashCode());
        Object $endDate = this.getEndDate();
        result = result * 59 + ($endDate == null ? 43 : $endDate.hashCode());
        Object $payStatusDesc = this.getPayStatusDesc();
        result = result * 59 + ($payStatusDesc == null ? 43 : $payStatusDesc.hashCode());
        Object $refundStatusDesc = this.getRefundStatusDesc();
        result = result * 59 + ($refundStatusDesc == null ? 43 : $refundStatusDesc.hashCode());
        Object $protocolOrderNo = this.getProtocolOrderNo();
        result = result * 59 + ($protocolOrderNo == null ? 43 : $protocolOrderNo.hashCode());
        Object $salesName = this.getSalesName();
        result = result * 59 + ($salesName == null ? 43 : $salesName.hashCode());
        Object $salesNodeName = this.getSalesNodeName();
        result = result * 59 + ($salesNodeName == null ? 43 : $salesNodeName.hashCode());
        Object $performanceNodeName = this.getPerformanceNodeName();
        result = result * 59 + ($performanceNodeName == null ? 43 : $performanceNodeName.hashCode());
        Object $agentMerchant = this.getAgentMerchant();
        result = result * 59 + ($agentMerchant == null ? 43 : $agentMerchant.hashCode());
        Object $remark = this.getRemark();
        result = result * 59 + ($remark == null ? 43 : $remark.hashCode());
        Object $creatorName = this.getCreatorName();
        result = result * 59 + ($creatorName == null ? 43 : $creatorName.hashCode());
        Object $productTypeName = this.getProductTypeName();
        result = result * 59 + ($productTypeName == null ? 43 : $productTypeName.hashCode());
        Object $updaterName = this.getUpdaterName();
        result = result * 59 + ($updaterName == null ? 43 : $updaterName.hashCode());
        Object $updateTime = this.getUpdateTime();
        result = result * 59 + ($updateTime == null ? 43 : $updateTime.hashCode());
        Object $createTime = this.getCreateTime();
        result = result * 59 + ($createTime == null ? 43 : $createTime.hashCode());
        Object $customerNum = this.getCustomerNum();
        result = result * 59 + ($customerNum == null ? 43 : $customerNum.hashCode());
        Object $originOrderNo = this.getOriginOrderNo();
        result = result * 59 + ($originOrderNo == null ? 43 : $originOrderNo.hashCode());
        Object $verifyStatusDesc = this.getVerifyStatusDesc();
        result = result * 59 + ($verifyStatusDesc == null ? 43 : $verifyStatusDesc.hashCode());
        Object $signStatusDesc = this.getSignStatusDesc();
        result = result * 59 + ($signStatusDesc == null ? 43 : $signStatusDesc.hashCode());
        Object $approveStatusDesc = this.getApproveStatusDesc();
        result = result * 59 + ($approveStatusDesc == null ? 43 : $approveStatusDesc.hashCode());
        Object $approveNo = this.getApproveNo();
        result = result * 59 + ($approveNo == null ? 43 : $approveNo.hashCode());
        Object $orderTypeDesc = this.getOrderTypeDesc();
        result = result * 59 + ($orderTypeDesc == null ? 43 : $orderTypeDesc.hashCode());
        Object $invoiceStatusDesc = this.getInvoiceStatusDesc();
        result = result * 59 + ($invoiceStatusDesc == null ? 43 : $invoiceStatusDesc.hashCode());
        Object $companyTag = this.getCompanyTag();
        result = result * 59 + ($companyTag == null ? 43 : $companyTag.hashCode());
        // The result can be negative after wrapping. Because every field is mutable, changing one
        // after the instance is placed in a HashSet or used as a HashMap key makes later lookups
        // miss it.
        return result;
    }

    /**
     * Builds a one-line text of all fields as name=value pairs in declaration order. It is useful
     * for logging but includes personal values such as the phone number and student name.
     */
    @Override
    public String toString() {
        // Null fields print as the word null through string concatenation. Dates print via
        // Date.toString, which uses the JVM's default time zone.
        return "OrderListRespDto(orderNo=" + this.getOrderNo() + ", courseName=" + this.getCourseName() + ", bizUnitName=" + this.getBizUnitName() + ", studentId=" + this.getStudentId() + ", studentName=" + this.getStudentName() + ", mobile=" + this.getMobile() + ", protocolCode=" + this.getProtocolCode() + ", protocolName=" + this.getProtocolName() + ", examTypeName=" + this.getExamTypeName() + ", courseBranchName=" + this.getCourseBranchName() + ", startDate=" + this.getStartDate() + ", endDate=" + this.getEndDate() + ", classHour=" + this.getClassHour() + ", days=" + this.getDays() + ", entryNodeId=" + this.getEntryNodeId() + ", payStatus=" + this.getPayStatus() + ", payStatusDesc=" + this.getPayStatusDesc() + ", refundStatus=" + this.getRefundStatus() + ", refundStatusDesc=" + this.getRefundStatusDesc() + ", totalAmount=" + this.getTotalAmount() + ", discountAmount=" + this.getDiscountAmount() + ", paidAmount=" + this.getPaidAmount() + ", remainAmount=" + this.getRemainAmount() + ", protocolOrderNo=" + this.getProtocolOrderNo() + ", salesId=" + this.getSalesId() + ", salesName=" + this.getSalesName() + ", salesNodeName=" + this.getSalesNodeName() + ", performanceNodeName=" + this.getPerformanceNodeName() + ", agentMerchant=" + this.getAgentMerchant() + ", remark=" + this.getRemark() + ", creatorName=" + this.getCreatorName() + ", productTypeName=" + this.getProductTypeName() + ", updaterName=" + this.getUpdaterName() + ", updateTime=" + this.getUpdateTime() + ", createTime=" + this.getCreateTime() + ", canQueryScore=" + this.getCanQueryScore() + ", canPayRequest=" + this.getCanPayRequest() + ", customerNum=" + this.getCustomerNum() + ", originOrderNo=" + this.getOriginOrderNo() + ", verifyStatus=" + this.getVerifyStatus() + ", verifyStatusDesc=" + this.getVerifyStatusDesc() + ", signStatus=" + this.getSignStatus() + ", signStatusDesc=" + this.getSignStatusDesc() + ", approveStatus=" + this.getApproveStatus() + ", approveStatusDesc=" + this.getApproveStatusDesc() + ", approveNo=" + this.getApproveNo() + ", orderType=" + this.getOrderType() + ", orderTypeDesc=" + this.getOrderTypeDesc() + ", downPaidStatus=" + this.getDownPaidStatus() + ", isRefundPriceSpread=" + this.getIsRefundPriceSpread() + ", priceSpreadAmount=" + this.getPriceSpreadAmount() + ", stayFee=" + this.getStayFee() + ", isInClass=" + this.getIsInClass() + ", invoiceStatus=" + this.getInvoiceStatus() + ", invoiceStatusDesc=" + this.getInvoiceStatusDesc() + ", signNodeId=" + this.getSignNodeId() + ", isOldStudent=" + this.getIsOldStudent() + ", companyTag=" + this.getCompanyTag() + ", issuanceStatus=" + this.getIssuanceStatus() + ")";
    }
}
