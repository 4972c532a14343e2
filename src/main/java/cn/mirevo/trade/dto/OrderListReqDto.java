/*
 * Carries the filters, paging and selection settings of an order-list request and turns them into
 * an OrderQuery for a given corp id. validate() defaults and range-checks the select-all flag, and
 * in tick mode requires a non-empty bindingIds. toQuery(corpId) first copies same-named bean
 * properties onto a new OrderQuery. It then overrides and adds to that copy: it routes the
 * free-text student search to either mobile or student name, switches table joins on according to
 * which filters are filled, and sets paging. Both methods write back into this object (isSelectAll
 * in validate, pageDto in toQuery), so equals, hashCode and toString, which compare, hash and
 * print every field, can give different results before and after those calls.
 */
package cn.mirevo.trade.dto;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;

/**
 * The swagger annotations only describe the fields for the API documentation; all behaviour of the
 * request lives in validate and toQuery.
 */
@ApiModel("订单列表请求")
public class OrderListReqDto implements Serializable {
    /**
     * Like most filters here, orderNo reaches OrderQuery only through the name-based copy in
     * toQuery, so renaming the property on either side drops the filter without any error.
     */
    @ApiModelProperty(value = "订单编号")
    private String orderNo;
    
    /**
     * When studentQuery is non-blank and matches isInteger, toQuery replaces the mobile value
     * copied from this field with studentQuery.
     */
    @ApiModelProperty(value = "手机号")
    private String mobile;

    /**
     * Split in toQuery by isInteger: "13800000000" becomes the query's mobile, while "张三" becomes
     * its studentName; a null or blank value sets neither.
     */
    @ApiModelProperty(value = "手机号/名字")
    private String studentQuery;

    @ApiModelProperty(value = "报名分校ID")
    private Long entryNodeId;

    @ApiModelProperty(value = "支付状态 PayStatusEnum")
    private Integer payStatus;
    
    /**
     * A single refund status that passes only through the name-based copy; the separate
     * refundStatusSet is what makes toQuery switch the refund join on.
     */
    @ApiModelProperty(value = "订单对应课程退费状态 RefundStatusEnum")
    private Integer refundStatus;

    /**
     * A non-blank value in any of bizUnitCode, examTypeCode or productTypeCode makes toQuery set
     * joinProduct true; when all three are null or whitespace it sets joinProduct false.
     */
    @ApiModelProperty(value = "项目编码")
    private String bizUnitCode;
    
    @ApiModelProperty(value = "考试类型编码")
    private String examTypeCode;
    
    @ApiModelProperty(value = "产品类型编码")
    private String productTypeCode;
    
    /**
     * Does not affect any join flag in toQuery; it reaches the query only by the name-based copy.
     */
    @ApiModelProperty(value = "协议类型编码")
    private String protocolCode;
    
    /**
     * Neither creation date affects a join flag; both bounds pass only through the name-based
     * copy.
     */
    @ApiModelProperty(value = "创建开始日期")
    private Date createStartDate;
    
    @ApiModelProperty(value = "创建日期结束时间")
    private Date createEndDate;
    
    @ApiModelProperty(value = "成单人")
    private Long salesId;
    
    @ApiModelProperty(value = "成单分校")
    private Long salesNodeId;
    
    /**
     * May be null on input; when isPage is true, toQuery replaces a null with a new PageDto and
     * keeps it in this field, so later getPageDto calls return that object.
     */
    private PageDto pageDto;

    /**
     * Defaults to true for requests that never set it; setIsFromPc(null) can still make it null,
     * which equals and hashCode treat like any other null field.
     */
    private Boolean isFromPc = true;
    //勾选列表id
    private Collection<Long> ids;
    //查询-选中的课程code列表
    private List<String> courseCodeList;
    //筛选课程
    private String queryCourse;
    //是否需要分页
    private boolean isPage = true;
    //是否是全选 0否 1是
    private Integer isSelectAll;
    //勾选
    private Collection<String> bindingIds;
    //是否是拨打电话筛选
    private boolean isCall = false;
    /**
     * 开课日期起
     */
    private Date classStartDate1;

    /**
     * 开课日期止
     */
    private Date classStartDate2;

    /**
     * 结课日期起
     */
    private Date classEndDate1;

    /**
     * 结课日期止
     */
    private Date classEndDate2;
    //签约状态
    private Integer signStatus;
    //班主任分校
    private Long branchSchoolId;
    //资料认证状态
    private Integer verifyStatus;
    //首款状态
    private Integer downPaidStatus;
    //岗位
    private String positionId;
    //面试状态
    private Integer interviewStatus;
    /**
     * Any non-null value, including 0, makes toQuery set joinScore true; null leaves the query's
     * joinScore as it was rather than setting it false.
     */
    private Integer scoreStatus;
    //订单类型
    private Integer orderType;
    /**
     * Single-value counterpart of examPeriods; neither one triggers a join in toQuery, and both
     * reach the query only by the name-based copy.
     */
    private String examPeriod;
    //考期
    private Set<String> examPeriods;
    //课程退费状态
    private Set<Integer> refundStatusSet;
    //合同短信发送状态
    private Integer contractSmsFlag;
    //是否关联岗位
    private Integer isWidthPosition;
    //是否只查询主订单
    private Boolean onlyPrimaryOrder = false;
    //是否查询关联的子订单
    private Integer isSubOrder;
    //签约分校
    private Long signNodeId;
    //是否需要查询分享订单
    private boolean queryShareOrder = false;
    // 公司名称
    private String companyTag;
    // 开票状态
    private Integer invoiceStatus;
    //开票备注
    private String invoiceremark;

    /**
     * Builds a new OrderQuery in two stages: a bulk property copy, then explicit sets, so every
     * explicit setter below wins over a same-named copied value. Example: studentQuery
     * "13800000000", examTypeCode set, pageDto null, isPage true gives mobile = studentQuery,
     * joinProduct true, joinCourse false, and offset and limit taken from a fresh PageDto that is
     * also stored back here.
     */
    public OrderQuery toQuery(String corpId) {
        OrderQuery query = new OrderQuery();
        // Spring's copyProperties copies each readable property of this object to a writable
        // property of OrderQuery with the same name and an assignable type, and ignores the rest;
        // it runs first so the explicit sets below can overwrite what it copied.
        BeanUtils.copyProperties(this, query);
        // The corp id comes from the argument because this object has no corpId property of its
        // own.
        query.setCorpId(corpId);
        // A null or blank studentQuery skips the split, so neither mobile nor studentName is
        // touched here.
        if (StringUtils.isNotBlank(studentQuery)) {
            // isInteger accepts an optional sign followed by digits only, so "13800000000" and
            // "+8613800000000" go to mobile, while "138 0000 0000" (spaces) or a name go to
            // studentName; a lone "-" or "+" also counts as numeric.
            if (isInteger(studentQuery)) {
                // Replaces any mobile value that the bean copy took from the mobile field.
                query.setMobile(studentQuery);
            } else {
                query.setStudentName(studentQuery);
            }
        }
        // Always assigned true or false, so it overrides any copied value; for example, setting
        // only productTypeCode gives true.
        query.setJoinProduct(StringUtils.isNotBlank(bizUnitCode)
                || StringUtils.isNotBlank(examTypeCode)
                || StringUtils.isNotBlank(productTypeCode));
        // True when any one of these is present: a non-empty courseCodeList, a non-blank
        // queryCourse, classStartDate1, classEndDate1 or branchSchoolId; otherwise it is
        // explicitly set false.
        query.setJoinCourse(CollectionUtils.isNotEmpty(courseCodeList)
            || StringUtils.isNotBlank(queryCourse) || Objects.nonNull(classStartDate1)
            || Objects.nonNull(classEndDate1) || Objects.nonNull(branchSchoolId));
        // Unlike the flags assigned with a full boolean expression, joinPosition, joinScore and
        // joinOrderRefund are only ever set to true here; when their filter is absent, the query
        // keeps its own value.
        if(StringUtils.isNotBlank(positionId) || Objects.nonNull(interviewStatus)){
            query.setJoinPosition(true);
        }
        if (scoreStatus != null) {
            query.setJoinScore(true);
        }
        // With isPage false, no offset or limit is set here, so the query keeps whatever the copy
        // or its own defaults gave.
        if (isPage) {
            // Writes the default PageDto back into this object rather than into a local, so the
            // request itself changes and getPageDto, equals and hashCode see the new object
            // afterwards.
            pageDto = Optional.ofNullable(pageDto).orElse(new PageDto());
            // Offset and page size come straight from PageDto; no bounds check is done in this
            // method.
            query.setOffset(pageDto.getOffset());
            query.setLimit(pageDto.getPageSize());
        }
        // These flags come from null checks, so a status value of 0 still counts as a filter and
        // switches its join on.
        query.setJoinOrderProtocolRule(Objects.nonNull(downPaidStatus));
        // interviewStatus switches on three joins in this method: position, student and position
        // interview.
        query.setJoinStudent(Objects.nonNull(verifyStatus) || Objects.nonNull(interviewStatus));
        query.setJoinOrderContract(Objects.nonNull(signStatus));
        query.setJoinPositionInterview(Objects.nonNull(interviewStatus));
        // queryShareOrder is a primitive defaulting to false, so the query always receives an
        // explicit true or false.
        query.setQueryShareOrder(queryShareOrder);
        // CollectionUtils.isNotEmpty is false for both null and an empty set, so an empty
        // refundStatusSet leaves joinOrderRefund untouched.
        if (CollectionUtils.isNotEmpty(refundStatusSet)) {
            query.setJoinOrderRefund(true);
        }
        query.setContractSmsFlag(contractSmsFlag);
        return query;
    }

    /**
     * Compiles the pattern on every call and matches the whole string. The empty string also
     * matches because zero digits are allowed, but toQuery only calls this after isNotBlank. Any
     * count of digits passes, so it checks the shape of the text, not whether it fits an int. A
     * null argument throws NullPointerException from the matcher.
     */
    public boolean isInteger(String str) {
        Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
        return pattern.matcher(str).matches();
    }

    /**
     * Checks the selection mode. Each failure throws IllegalArgumentException from Guava's
     * checkArgument, carrying the given message.
     */
    public void validate() {
        // Null becomes 0 and is stored back, so a request that omitted the flag is treated as tick
        // mode from here on, and later getIsSelectAll calls return 0.
        this.isSelectAll = Optional.ofNullable(this.isSelectAll).orElse(0);
        // Any value other than 0 or 1, for example 2 or -1, is rejected here before bindingIds is
        // looked at.
        Preconditions.checkArgument(this.isSelectAll == 0 || this.isSelectAll == 1, "是否全选参数不合法");
        // Mode 1 (select all) skips the bindingIds check, so a null or empty bindingIds passes.
        if (this.isSelectAll == 0) {
            // The collections4 isNotEmpty fails for both null and an empty collection; for
            // example, an omitted isSelectAll with bindingIds [] throws with the tick-mode
            // message. The separate ids collection is not checked here.
            Preconditions
                .checkArgument(org.apache.commons.collections4.CollectionUtils.isNotEmpty(this.bindingIds),
                    "勾选模式下，选中的列表不能为空");
        }
    }

    public String getOrderNo() {
        return this.orderNo;
    }

    public String getMobile() {
        return this.mobile;
    }

    public String getStudentQuery() {
        return this.studentQuery;
    }

    public Long getEntryNodeId() {
        return this.entryNodeId;
    }

    public Integer getPayStatus() {
        return this.payStatus;
    }

    public Integer getRefundStatus() {
        return this.refundStatus;
    }

    public String getBizUnitCode() {
        return this.bizUnitCode;
    }

    public String getExamTypeCode() {
        return this.examTypeCode;
    }

    public String getProductTypeCode() {
        return this.productTypeCode;
    }

    public String getProtocolCode() {
        return this.protocolCode;
    }

    public Date getCreateStartDate() {
        return this.createStartDate;
    }

    public Date getCreateEndDate() {
        return this.createEndDate;
    }

    public Long getSalesId() {
        return this.salesId;
    }

    public Long getSalesNodeId() {
        return this.salesNodeId;
    }

    /**
     * Can return null before toQuery runs; after a toQuery call with isPage true it is non-null.
     */
    public PageDto getPageDto() {
        return this.pageDto;
    }

    /**
     * Named getIsFromPc, so the bean property is "isFromPc"; the primitive flags use is-prefixed
     * getters instead, and their properties are "page" and "call".
     */
    public Boolean getIsFromPc() {
        return this.isFromPc;
    }

    /**
     * Returns the stored collection itself rather than a copy, so changes made through it alter
     * this request and its hashCode.
     */
    public Collection<Long> getIds() {
        return this.ids;
    }

    public List<String> getCourseCodeList() {
        return this.courseCodeList;
    }

    public String getQueryCourse() {
        return this.queryCourse;
    }

    /**
     * Under bean naming rules this isPage/setPage pair forms the property "page", and that is the
     * name BeanUtils matches on OrderQuery, not "isPage".
     */
    public boolean isPage() {
        return this.isPage;
    }

    /**
     * Null until a setter or validate() supplies a value; after a successful validate() it is 0 or
     * 1.
     */
    public Integer getIsSelectAll() {
        return this.isSelectAll;
    }

    /**
     * The collection that validate() requires to be non-empty in tick mode; it is returned by
     * reference.
     */
    public Collection<String> getBindingIds() {
        return this.bindingIds;
    }

    /**
     * Forms the bean property "call"; it defaults to false and plays no part in validate or in the
     * join flags of toQuery.
     */
    public boolean isCall() {
        return this.isCall;
    }

    public Date getClassStartDate1() {
        return this.classStartDate1;
    }

    public Date getClassStartDate2() {
        return this.classStartDate2;
    }

    public Date getClassEndDate1() {
        return this.classEndDate1;
    }

    public Date getClassEndDate2() {
        return this.classEndDate2;
    }

    public Integer getSignStatus() {
        return this.signStatus;
    }

    public Long getBranchSchoolId() {
        return this.branchSchoolId;
    }

    public Integer getVerifyStatus() {
        return this.verifyStatus;
    }

    public Integer getDownPaidStatus() {
        return this.downPaidStatus;
    }

    public String getPositionId() {
        return this.positionId;
    }

    public Integer getInterviewStatus() {
        return this.interviewStatus;
    }

    public Integer getScoreStatus() {
        return this.scoreStatus;
    }

    public Integer getOrderType() {
        return this.orderType;
    }

    public String getExamPeriod() {
        return this.examPeriod;
    }

    public Set<String> getExamPeriods() {
        return this.examPeriods;
    }

    public Set<Integer> getRefundStatusSet() {
        return this.refundStatusSet;
    }

    public Integer getContractSmsFlag() {
        return this.contractSmsFlag;
    }

    public Integer getIsWidthPosition() {
        return this.isWidthPosition;
    }

    /**
     * Defaults to Boolean.FALSE, but setOnlyPrimaryOrder(null) can make it null.
     */
    public Boolean getOnlyPrimaryOrder() {
        return this.onlyPrimaryOrder;
    }

    public Integer getIsSubOrder() {
        return this.isSubOrder;
    }

    public Long getSignNodeId() {
        return this.signNodeId;
    }

    /**
     * Exposed as property "queryShareOrder"; toQuery also sets it on the query explicitly after
     * the bulk copy.
     */
    public boolean isQueryShareOrder() {
        return this.queryShareOrder;
    }

    public String getCompanyTag() {
        return this.companyTag;
    }

    public Integer getInvoiceStatus() {
        return this.invoiceStatus;
    }

    public String getInvoiceremark() {
        return this.invoiceremark;
    }

    public void setOrderNo(final String orderNo) {
        this.orderNo = orderNo;
    }

    public void setMobile(final String mobile) {
        this.mobile = mobile;
    }

    public void setStudentQuery(final String studentQuery) {
        this.studentQuery = studentQuery;
    }

    public void setEntryNodeId(final Long entryNodeId) {
        this.entryNodeId = entryNodeId;
    }

    public void setPayStatus(final Integer payStatus) {
        this.payStatus = payStatus;
    }

    public void setRefundStatus(final Integer refundStatus) {
        this.refundStatus = refundStatus;
    }

    public void setBizUnitCode(final String bizUnitCode) {
        this.bizUnitCode = bizUnitCode;
    }

    public void setExamTypeCode(final String examTypeCode) {
        this.examTypeCode = examTypeCode;
    }

    public void setProductTypeCode(final String productTypeCode) {
        this.productTypeCode = productTypeCode;
    }

    public void setProtocolCode(final String protocolCode) {
        this.protocolCode = protocolCode;
    }

    public void setCreateStartDate(final Date createStartDate) {
        this.createStartDate = createStartDate;
    }

    public void setCreateEndDate(final Date createEndDate) {
        this.createEndDate = createEndDate;
    }

    public void setSalesId(final Long salesId) {
        this.salesId = salesId;
    }

    public void setSalesNodeId(final Long salesNodeId) {
        this.salesNodeId = salesNodeId;
    }

    /**
     * Null is accepted; a later toQuery call with isPage true substitutes a new PageDto.
     */
    public void setPageDto(final PageDto pageDto) {
        this.pageDto = pageDto;
    }

    public void setIsFromPc(final Boolean isFromPc) {
        this.isFromPc = isFromPc;
    }

    public void setIds(final Collection<Long> ids) {
        this.ids = ids;
    }

    public void setCourseCodeList(final List<String> courseCodeList) {
        this.courseCodeList = courseCodeList;
    }

    public void setQueryCourse(final String queryCourse) {
        this.queryCourse = queryCourse;
    }

    /**
     * Setter for the "page" property; passing false makes toQuery leave offset and limit unset.
     */
    public void setPage(final boolean isPage) {
        this.isPage = isPage;
    }

    /**
     * Accepts any value, including null; the 0-or-1 range is enforced only when validate() runs.
     */
    public void setIsSelectAll(final Integer isSelectAll) {
        this.isSelectAll = isSelectAll;
    }

    /**
     * Stores the given collection by reference, so later changes by the caller are visible to
     * validate().
     */
    public void setBindingIds(final Collection<String> bindingIds) {
        this.bindingIds = bindingIds;
    }

    /**
     * Setter for the "call" property; it is not read by any logic in this class beyond equals,
     * hashCode and toString.
     */
    public void setCall(final boolean isCall) {
        this.isCall = isCall;
    }

    public void setClassStartDate1(final Date classStartDate1) {
        this.classStartDate1 = classStartDate1;
    }

    public void setClassStartDate2(final Date classStartDate2) {
        this.classStartDate2 = classStartDate2;
    }

    public void setClassEndDate1(final Date classEndDate1) {
        this.classEndDate1 = classEndDate1;
    }

    public void setClassEndDate2(final Date classEndDate2) {
        this.classEndDate2 = classEndDate2;
    }

    public void setSignStatus(final Integer signStatus) {
        this.signStatus = signStatus;
    }

    public void setBranchSchoolId(final Long branchSchoolId) {
        this.branchSchoolId = branchSchoolId;
    }

    public void setVerifyStatus(final Integer verifyStatus) {
        this.verifyStatus = verifyStatus;
    }

    public void setDownPaidStatus(final Integer downPaidStatus) {
        this.downPaidStatus = downPaidStatus;
    }

    public void setPositionId(final String positionId) {
        this.positionId = positionId;
    }

    public void setInterviewStatus(final Integer interviewStatus) {
        this.interviewStatus = interviewStatus;
    }

    public void setScoreStatus(final Integer scoreStatus) {
        this.scoreStatus = scoreStatus;
    }

    public void setOrderType(final Integer orderType) {
        this.orderType = orderType;
    }

    public void setExamPeriod(final String examPeriod) {
        this.examPeriod = examPeriod;
    }

    public void setExamPeriods(final Set<String> examPeriods) {
        this.examPeriods = examPeriods;
    }

    public void setRefundStatusSet(final Set<Integer> refundStatusSet) {
        this.refundStatusSet = refundStatusSet;
    }

    public void setContractSmsFlag(final Integer contractSmsFlag) {
        this.contractSmsFlag = contractSmsFlag;
    }

    public void setIsWidthPosition(final Integer isWidthPosition) {
        this.isWidthPosition = isWidthPosition;
    }

    /**
     * Null is accepted here, although the field starts as false.
     */
    public void setOnlyPrimaryOrder(final Boolean onlyPrimaryOrder) {
        this.onlyPrimaryOrder = onlyPrimaryOrder;
    }

    public void setIsSubOrder(final Integer isSubOrder) {
        this.isSubOrder = isSubOrder;
    }

    public void setSignNodeId(final Long signNodeId) {
        this.signNodeId = signNodeId;
    }

    public void setQueryShareOrder(final boolean queryShareOrder) {
        this.queryShareOrder = queryShareOrder;
    }

    public void setCompanyTag(final String companyTag) {
        this.companyTag = companyTag;
    }

    public void setInvoiceStatus(final Integer invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public void setInvoiceremark(final String invoiceremark) {
        this.invoiceremark = invoiceremark;
    }

    /**
     * Checks identity first, then type, then the primitive flags, the boxed numbers and Booleans,
     * and finally strings, dates, collections and pageDto, returning false at the first mismatch.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof OrderListReqDto)) {
            return false;
        }
        OrderListReqDto other = (OrderListReqDto) o;
        // Asking the other object's canEqual keeps equality symmetric when a subclass overrides
        // canEqual to accept only its own type.
        if (!other.canEqual(this)) {
            return false;
        }
        // The primitive flags compare with != because they cannot be null.
        if (isPage() != other.isPage()) {
            return false;
        }
        if (isCall() != other.isCall()) {
            return false;
        }
        if (isQueryShareOrder() != other.isQueryShareOrder()) {
            return false;
        }
        // Each field pair follows the same rule: both null is a match, one null is a mismatch, and
        // otherwise the field's own equals decides.
        Object this$entryNodeId = getEntryNodeId();
        Object other$entryNodeId = other.getEntryNodeId();
        if (this$entryNodeId == null ? other$entryNodeId != null
                : !this$entryNodeId.equals(other$entryNodeId)) {
            return false;
        }
        Object this$payStatus = getPayStatus();
        Object other$payStatus = other.getPayStatus();
        if (this$payStatus == null ? other$payStatus != null
                : !this$payStatus.equals(other$payStatus)) {
            return false;
        }
        Object this$refundStatus = getRefundStatus();
        Object other$refundStatus = other.getRefundStatus();
        if (this$refundStatus == null ? other$refundStatus != null
                : !this$refundStatus.equals(other$refundStatus)) {
            return false;
        }
        Object this$salesId = getSalesId();
        Object other$salesId = other.getSalesId();
        if (this$salesId == null ? other$salesId != null : !this$salesId.equals(other$salesId)) {
            return false;
        }
        Object this$salesNodeId = getSalesNodeId();
        Object other$salesNodeId = other.getSalesNodeId();
        if (this$salesNodeId == null ? other$salesNodeId != null
                : !this$salesNodeId.equals(other$salesNodeId)) {
            return false;
        }
        Object this$isFromPc = getIsFromPc();
        Object other$isFromPc = other.getIsFromPc();
        if (this$isFromPc == null ? other$isFromPc != null : !this$isFromPc.equals(other$isFromPc)) {
            return false;
        }
        Object this$isSelectAll = getIsSelectAll();
        Object other$isSelectAll = other.getIsSelectAll();
        if (this$isSelectAll == null ? other$isSelectAll != null
                : !this$isSelectAll.equals(other$isSelectAll)) {
            return false;
        }
        Object this$signStatus = getSignStatus();
        Object other$signStatus = other.getSignStatus();
        if (this$signStatus == null ? other$signStatus != null
                : !this$signStatus.equals(other$signStatus)) {
            return false;
        }
        Object this$branchSchoolId = getBranchSchoolId();
        Object other$branchSchoolId = other.getBranchSchoolId();
        if (this$branchSchoolId == null ? other$branchSchoolId != null
                : !this$branchSchoolId.equals(other$branchSchoolId)) {
            return false;
        }
        Object this$verifyStatus = getVerifyStatus();
        Object other$verifyStatus = other.getVerifyStatus();
        if (this$verifyStatus == null ? other$verifyStatus != null
                : !this$verifyStatus.equals(other$verifyStatus)) {
            return false;
        }
        Object this$downPaidStatus = getDownPaidStatus();
        Object other$downPaidStatus = other.getDownPaidStatus();
        if (this$downPaidStatus == null ? other$downPaidStatus != null
                : !this$downPaidStatus.equals(other$downPaidStatus)) {
            return false;
        }
        Object this$interviewStatus = getInterviewStatus();
        Object other$interviewStatus = other.getInterviewStatus();
        if (this$interviewStatus == null ? other$interviewStatus != null
                : !this$interviewStatus.equals(other$interviewStatus)) {
            return false;
        }
        Object this$scoreStatus = getScoreStatus();
        Object other$scoreStatus = other.getScoreStatus();
        if (this$scoreStatus == null ? other$scoreStatus != null
                : !this$scoreStatus.equals(other$scoreStatus)) {
            return false;
        }
        Object this$orderType = getOrderType();
        Object other$orderType = other.getOrderType();
        if (this$orderType == null ? other$orderType != null
                : !this$orderType.equals(other$orderType)) {
            return false;
        }
        Object this$contractSmsFlag = getContractSmsFlag();
        Object other$contractSmsFlag = other.getContractSmsFlag();
        if (this$contractSmsFlag == null ? other$contractSmsFlag != null
                : !this$contractSmsFlag.equals(other$contractSmsFlag)) {
            return false;
        }
        Object this$isWidthPosition = getIsWidthPosition();
        Object other$isWidthPosition = other.getIsWidthPosition();
        if (this$isWidthPosition == null ? other$isWidthPosition != null
                : !this$isWidthPosition.equals(other$isWidthPosition)) {
            return false;
        }
        Object this$onlyPrimaryOrder = getOnlyPrimaryOrder();
        Object other$onlyPrimaryOrder = other.getOnlyPrimaryOrder();
        if (this$onlyPrimaryOrder == null ? other$onlyPrimaryOrder != null
                : !this$onlyPrimaryOrder.equals(other$onlyPrimaryOrder)) {
            return false;
        }
        Object this$isSubOrder = getIsSubOrder();
        Object other$isSubOrder = other.getIsSubOrder();
        if (this$isSubOrder == null ? other$isSubOrder != null
                : !this$isSubOrder.equals(other$isSubOrder)) {
            return false;
        }
        Object this$signNodeId = getSignNodeId();
        Object other$signNodeId = other.getSignNodeId();
        if (this$signNodeId == null ? other$signNodeId != null
                : !this$signNodeId.equals(other$signNodeId)) {
            return false;
        }
        Object this$invoiceStatus = getInvoiceStatus();
        Object other$invoiceStatus = other.getInvoiceStatus();
        if (this$invoiceStatus == null ? other$invoiceStatus != null
                : !this$invoiceStatus.equals(other$invoiceStatus)) {
            return false;
        }
        Object this$orderNo = getOrderNo();
        Object other$orderNo = other.getOrderNo();
        if (this$orderNo == null ? other$orderNo != null : !this$orderNo.equals(other$orderNo)) {
            return false;
        }
        Object this$mobile = getMobile();
        Object other$mobile = other.getMobile();
        if (this$mobile == null ? other$mobile != null : !this$mobile.equals(other$mobile)) {
            return false;
        }
        Object this$studentQuery = getStudentQuery();
        Object other$studentQuery = other.getStudentQuery();
        if (this$studentQuery == null ? other$studentQuery != null
                : !this$studentQuery.equals(other$studentQuery)) {
            return false;
        }
        Object this$bizUnitCode = getBizUnitCode();
        Object other$bizUnitCode = other.getBizUnitCode();
        if (this$bizUnitCode == null ? other$bizUnitCode != null
                : !this$bizUnitCode.equals(other$bizUnitCode)) {
            return false;
        }
        Object this$examTypeCode = getExamTypeCode();
        Object other$examTypeCode = other.getExamTypeCode();
        if (this$examTypeCode == null ? other$examTypeCode != null
                : !this$examTypeCode.equals(other$examTypeCode)) {
            return false;
        }
        Object this$productTypeCode = getProductTypeCode();
        Object other$productTypeCode = other.getProductTypeCode();
        if (this$productTypeCode == null ? other$productTypeCode != null
                : !this$productTypeCode.equals(other$productTypeCode)) {
            return false;
        }
        Object this$protocolCode = getProtocolCode();
        Object other$protocolCode = other.getProtocolCode();
        if (this$protocolCode == null ? other$protocolCode != null
                : !this$protocolCode.equals(other$protocolCode)) {
            return false;
        }
        Object this$createStartDate = getCreateStartDate();
        Object other$createStartDate = other.getCreateStartDate();
        if (this$createStartDate == null ? other$createStartDate != null
                : !this$createStartDate.equals(other$createStartDate)) {
            return false;
        }
        Object this$createEndDate = getCreateEndDate();
        Object other$createEndDate = other.getCreateEndDate();
        if (this$createEndDate == null ? other$createEndDate != null
                : !this$createEndDate.equals(other$createEndDate)) {
            return false;
        }
        // Delegates to PageDto.equals. Because a paged toQuery can fill a null pageDto, two
        // requests that were equal before that call can differ afterwards.
        Object this$pageDto = getPageDto();
        Object other$pageDto = other.getPageDto();
        if (this$pageDto == null ? other$pageDto != null : !this$pageDto.equals(other$pageDto)) {
            return false;
        }
        // Collection equality follows the runtime types: two Lists compare in order, two Sets
        // ignore order, and under the standard contracts a List never equals a Set.
        Object this$ids = getIds();
        Object other$ids = other.getIds();
        if (this$ids == null ? other$ids != null : !this$ids.equals(other$ids)) {
            return false;
        }
        Object this$courseCodeList = getCourseCodeList();
        Object other$courseCodeList = other.getCourseCodeList();
        if (this$courseCodeList == null ? other$courseCodeList != null
                : !this$courseCodeList.equals(other$courseCodeList)) {
            return false;
        }
        Object this$queryCourse = getQueryCourse();
        Object other$queryCourse = other.getQueryCourse();
        if (this$queryCourse == null ? other$queryCourse != null
                : !this$queryCourse.equals(other$queryCourse)) {
            return false;
        }
        Object this$bindingIds = getBindingIds();
        Object other$bindingIds = other.getBindingIds();
        if (this$bindingIds == null ? other$bindingIds != null
                : !this$bindingIds.equals(other$bindingIds)) {
            return false;
        }
        Object this$classStartDate1 = getClassStartDate1();
        Object other$classStartDate1 = other.getClassStartDate1();
        if (this$classStartDate1 == null ? other$classStartDate1 != null
                : !this$classStartDate1.equals(other$classStartDate1)) {
            return false;
        }
        Object this$classStartDate2 = getClassStartDate2();
        Object other$classStartDate2 = other.getClassStartDate2();
        if (this$classStartDate2 == null ? other$classStartDate2 != null
                : !this$classStartDate2.equals(other$classStartDate2)) {
            return false;
        }
        Object this$classEndDate1 = getClassEndDate1();
        Object other$classEndDate1 = other.getClassEndDate1();
        if (this$classEndDate1 == null ? other$classEndDate1 != null
                : !this$classEndDate1.equals(other$classEndDate1)) {
            return false;
        }
        Object this$classEndDate2 = getClassEndDate2();
        Object other$classEndDate2 = other.getClassEndDate2();
        if (this$classEndDate2 == null ? other$classEndDate2 != null
                : !this$classEndDate2.equals(other$classEndDate2)) {
            return false;
        }
        Object this$positionId = getPositionId();
        Object other$positionId = other.getPositionId();
        if (this$positionId == null ? other$positionId != null
                : !this$positionId.equals(other$positionId)) {
            return false;
        }
        Object this$examPeriod = getExamPeriod();
        Object other$examPeriod = other.getExamPeriod();
        if (this$examPeriod == null ? other$examPeriod != null
                : !this$examPeriod.equals(other$examPeriod)) {
            return false;
        }
        // Set equality ignores order, so {"A","B"} and {"B","A"} match here.
        Object this$examPeriods = getExamPeriods();
        Object other$examPeriods = other.getExamPeriods();
        if (this$examPeriods == null ? other$examPeriods != null
                : !this$examPeriods.equals(other$examPeriods)) {
            return false;
        }
        Object this$refundStatusSet = getRefundStatusSet();
        Object other$refundStatusSet = other.getRefundStatusSet();
        if (this$refundStatusSet == null ? other$refundStatusSet != null
                : !this$refundStatusSet.equals(other$refundStatusSet)) {
            return false;
        }
        Object this$companyTag = getCompanyTag();
        Object other$companyTag = other.getCompanyTag();
        if (this$companyTag == null ? other$companyTag != null
                : !this$companyTag.equals(other$companyTag)) {
            return false;
        }
        Object this$invoiceremark = getInvoiceremark();
        Object other$invoiceremark = other.getInvoiceremark();
        if (this$invoiceremark == null ? other$invoiceremark != null
                : !this$invoiceremark.equals(other$invoiceremark)) {
            return false;
        }
        return true;
    }

    /**
     * Returns true for any instance of this class or a subclass. A subclass that overrides it to
     * require its own type makes equals false in both directions against a plain OrderListReqDto.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof OrderListReqDto;
    }

    /**
     * Folds the same fields as equals in the same order. result starts at 1 and each step computes
     * result * 59 + h, where h is 79 for true, 97 for false, 43 for null, or otherwise the value's
     * hashCode; int overflow wraps. Example: isPage true gives 1*59+79 = 138, isCall false gives
     * 138*59+97 = 8239, and queryShareOrder false gives 8239*59+97 = 486198. A request held in a
     * hash-based set before validate() or toQuery() changes its fields may not be found by it
     * afterwards.
     */
    @Override
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        // Distinct constants for true and false keep the two flag values from hashing alike.
        result = result * 59 + (isPage() ? 79 : 97);
        result = result * 59 + (isCall() ? 79 : 97);
        result = result * 59 + (isQueryShareOrder() ? 79 : 97);
        Object $entryNodeId = getEntryNodeId();
        // 43 stands in for null, so a null field and a field whose own hashCode is 43 contribute
        // the same amount; equals still tells them apart.
        result = result * 59 + ($entryNodeId == null ? 43 : $entryNodeId.hashCode());
        Object $payStatus = getPayStatus();
        result = result * 59 + ($payStatus == null ? 43 : $payStatus.hashCode());
        Object $refundStatus = getRefundStatus();
        result = result * 59 + ($refundStatus == null ? 43 : $refundStatus.hashCode());
        Object $salesId = getSalesId();
        result = result * 59 + ($salesId == null ? 43 : $salesId.hashCode());
        Object $salesNodeId = getSalesNodeId();
        result = result * 59 + ($salesNodeId == null ? 43 : $salesNodeId.hashCode());
        Object $isFromPc = getIsFromPc();
        result = result * 59 + ($isFromPc == null ? 43 : $isFromPc.hashCode());
        Object $isSelectAll = getIsSelectAll();
        result = result * 59 + ($isSelectAll == null ? 43 : $isSelectAll.hashCode());
        Object $signStatus = getSignStatus();
        result = result * 59 + ($signStatus == null ? 43 : $signStatus.hashCode());
        Object $branchSchoolId = getBranchSchoolId();
        result = result * 59 + ($branchSchoolId == null ? 43 : $branchSchoolId.hashCode());
        Object $verifyStatus = getVerifyStatus();
        result = result * 59 + ($verifyStatus == null ? 43 : $verifyStatus.hashCode());
        Object $downPaidStatus = getDownPaidStatus();
        result = result * 59 + ($downPaidStatus == null ? 43 : $downPaidStatus.hashCode());
        Object $interviewStatus = getInterviewStatus();
        result = result * 59 + ($interviewStatus == null ? 43 : $interviewStatus.hashCode());
        Object $scoreStatus = getScoreStatus();
        result = result * 59 + ($scoreStatus == null ? 43 : $scoreStatus.hashCode());
        Object $orderType = getOrderType();
        result = result * 59 + ($orderType == null ? 43 : $orderType.hashCode());
        Object $contractSmsFlag = getContractSmsFlag();
        result = result * 59 + ($contractSmsFlag == null ? 43 : $contractSmsFlag.hashCode());
        Object $isWidthPosition = getIsWidthPosition();
        result = result * 59 + ($isWidthPosition == null ? 43 : $isWidthPosition.hashCode());
        Object $onlyPrimaryOrder = getOnlyPrimaryOrder();
        result = result * 59 + ($onlyPrimaryOrder == null ? 43 : $onlyPrimaryOrder.hashCode());
        Object $isSubOrder = getIsSubOrder();
        result = result * 59 + ($isSubOrder == null ? 43 : $isSubOrder.hashCode());
        Object $signNodeId = getSignNodeId();
        result = result * 59 + ($signNodeId == null ? 43 : $signNodeId.hashCode());
        Object $invoiceStatus = getInvoiceStatus();
        result = result * 59 + ($invoiceStatus == null ? 43 : $invoiceStatus.hashCode());
        Object $orderNo = getOrderNo();
        result = result * 59 + ($orderNo == null ? 43 : $orderNo.hashCode());
        Object $mobile = getMobile();
        result = result * 59 + ($mobile == null ? 43 : $mobile.hashCode());
        Object $studentQuery = getStudentQuery();
        result = result * 59 + ($studentQuery == null ? 43 : $studentQuery.hashCode());
        Object $bizUnitCode = getBizUnitCode();
        result = result * 59 + ($bizUnitCode == null ? 43 : $bizUnitCode.hashCode());
        Object $examTypeCode = getExamTypeCode();
        result = result * 59 + ($examTypeCode == null ? 43 : $examTypeCode.hashCode());
        Object $productTypeCode = getProductTypeCode();
        result = result * 59 + ($productTypeCode == null ? 43 : $productTypeCode.hashCode());
        Object $protocolCode = getProtocolCode();
        result = result * 59 + ($protocolCode == null ? 43 : $protocolCode.hashCode());
        Object $createStartDate = getCreateStartDate();
        result = result * 59 + ($createStartDate == null ? 43 : $createStartDate.hashCode());
        Object $createEndDate = getCreateEndDate();
        result = result * 59 + ($createEndDate == null ? 43 : $createEndDate.hashCode());
        Object $pageDto = getPageDto();
        // Uses PageDto.hashCode, so the PageDto that a paged toQuery stores changes the result.
        result = result * 59 + ($pageDto == null ? 43 : $pageDto.hashCode());
        Object $ids = getIds();
        // A collection's hashCode is the sum of its elements' hashes for Sets and order-dependent
        // for Lists, matching how equals compares them.
        result = result * 59 + ($ids == null ? 43 : $ids.hashCode());
        Object $courseCodeList = getCourseCodeList();
        result = result * 59 + ($courseCodeList == null ? 43 : $courseCodeList.hashCode());
        Object $queryCourse = getQueryCourse();
        result = result * 59 + ($queryCourse == null ? 43 : $queryCourse.hashCode());
        Object $bindingIds = getBindingIds();
        result = result * 59 + ($bindingIds == null ? 43 : $bindingIds.hashCode());
        Object $classStartDate1 = getClassStartDate1();
        result = result * 59 + ($classStartDate1 == null ? 43 : $classStartDate1.hashCode());
        Object $classStartDate2 = getClassStartDate2();
        result = result * 59 + ($classStartDate2 == null ? 43 : $classStartDate2.hashCode());
        Object $classEndDate1 = getClassEndDate1();
        result = result * 59 + ($classEndDate1 == null ? 43 : $classEndDate1.hashCode());
        Object $classEndDate2 = getClassEndDate2();
        result = result * 59 + ($classEndDate2 == null ? 43 : $classEndDate2.hashCode());
        Object $positionId = getPositionId();
        result = result * 59 + ($positionId == null ? 43 : $positionId.hashCode());
        Object $examPeriod = getExamPeriod();
        result = result * 59 + ($examPeriod == null ? 43 : $examPeriod.hashCode());
        Object $examPeriods = getExamPeriods();
        result = result * 59 + ($examPeriods == null ? 43 : $examPeriods.hashCode());
        Object $refundStatusSet = getRefundStatusSet();
        result = result * 59 + ($refundStatusSet == null ? 43 : $refundStatusSet.hashCode());
        Object $companyTag = getCompanyTag();
        result = result * 59 + ($companyTag == null ? 43 : $companyTag.hashCode());
        Object $invoiceremark = getInvoiceremark();
        result = result * 59 + ($invoiceremark == null ? 43 : $invoiceremark.hashCode());
        return result;
    }

    /**
     * Prints every field through its getter, with booleans read through isPage, isCall and
     * isQueryShareOrder. Nulls print as "null", and Dates, collections and PageDto use their own
     * toString; mobile and studentQuery appear exactly as given.
     */
    @Override
    public String toString() {
        return "OrderListReqDto(orderNo=" + getOrderNo() + ", mobile=" + getMobile()
                + ", studentQuery=" + getStudentQuery() + ", entryNodeId=" + getEntryNodeId()
                + ", payStatus=" + getPayStatus() + ", refundStatus=" + getRefundStatus()
                + ", bizUnitCode=" + getBizUnitCode() + ", examTypeCode=" + getExamTypeCode()
                + ", productTypeCode=" + getProductTypeCode() + ", protocolCode="
                + getProtocolCode() + ", createStartDate=" + getCreateStartDate()
                + ", createEndDate=" + getCreateEndDate() + ", salesId=" + getSalesId()
                + ", salesNodeId=" + getSalesNodeId() + ", pageDto=" + getPageDto()
                + ", isFromPc=" + getIsFromPc() + ", ids=" + getIds() + ", courseCodeList="
                + getCourseCodeList() + ", queryCourse=" + getQueryCourse() + ", isPage="
                + isPage() + ", isSelectAll=" + getIsSelectAll() + ", bindingIds="
                + getBindingIds() + ", isCall=" + isCall() + ", classStartDate1="
                + getClassStartDate1() + ", classStartDate2=" + getClassStartDate2()
                + ", classEndDate1=" + getClassEndDate1() + ", classEndDate2="
                + getClassEndDate2() + ", signStatus=" + getSignStatus() + ", branchSchoolId="
                + getBranchSchoolId() + ", verifyStatus=" + getVerifyStatus()
                + ", downPaidStatus=" + getDownPaidStatus() + ", positionId=" + getPositionId()
                + ", interviewStatus=" + getInterviewStatus() + ", scoreStatus="
                + getScoreStatus() + ", orderType=" + getOrderType() + ", examPeriod="
                + getExamPeriod() + ", examPeriods=" + getExamPeriods() + ", refundStatusSet="
                + getRefundStatusSet() + ", contractSmsFlag=" + getContractSmsFlag()
                + ", isWidthPosition=" + getIsWidthPosition() + ", onlyPrimaryOrder="
                + getOnlyPrimaryOrder() + ", isSubOrder=" + getIsSubOrder() + ", signNodeId="
                + getSignNodeId() + ", queryShareOrder=" + isQueryShareOrder()
                + ", companyTag=" + getCompanyTag() + ", invoiceStatus=" + getInvoiceStatus()
                + ", invoiceremark=" + getInvoiceremark() + ")";
    }
}
