/*
 * Carries the filter, paging and permission-scope values for a product list request as a mutable
 * bean whose fields all start as null until their setters are called. Reading code pulls each
 * criterion back through the getters. No setter validates or normalises its input, so ranges such
 * as a non-negative offset or a known status code must be enforced by whoever builds or consumes
 * the object. equals, hashCode and toString all read every one of the nineteen fields through its
 * getter, so the three stay consistent only as long as a new field is added to all of them
 * together.
 */
package cn.mirevo.trade.dal.product.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collection;
import java.util.Set;

/**
 * The Swagger annotations only attach descriptions for generated API documentation and add no
 * validation. Several fields below carry no per-field description, such as corpId, query, the
 * paging fields, days, nights and the two id collections.
 */
@ApiModel("产品列表请求")
public class ProductQuery {

    /**
     * Compared in equals and hashCode like every other field, so two queries with the same filters
     * but different corpId values are not equal.
     */
    private String corpId;

    @ApiModelProperty("产品编码")
    private String productCode;

    @ApiModelProperty("产品名称")
    private String name;

    @ApiModelProperty("考试周期")
    private String examPeriod;

    @ApiModelProperty("项目编码")
    private String bizUnitCode;

    @ApiModelProperty("考试类型编码")
    private String examTypeCode;

    @ApiModelProperty("产品类型编码")
    private String productTypeCode;

    @ApiModelProperty("协议类型编码")
    private String protocolCode;

    /**
     * Held as Integer rather than int, so an unset status stays null instead of defaulting to 0.
     * The annotation documents 1 and 2, but nothing here rejects other values.
     */
    @ApiModelProperty("状态 1:上线 2:下线")
    private Integer status;

    /**
     * An Integer rather than a boolean, so it can hold null or any int; nothing in this class
     * limits it to two values.
     */
    @ApiModelProperty("是否包含住宿")
    private Integer isStay;

    @ApiModelProperty("科目阶段")
    private Long subjectUnitId;

    @ApiModelProperty("省级")
    private Long provinceOfficeNodeId;

    /**
     * Stored and compared exactly as given, so a difference in case or surrounding spaces alone
     * makes two queries unequal.
     */
    private String query;

    /**
     * offset and limit are plain boxed values with no bounds check: null, zero or negative numbers
     * are kept as given.
     */
    private Integer offset;

    private Integer limit;

    /**
     * days and nights are Float, so equality goes through Float.equals, which compares bit
     * patterns. As a result NaN equals NaN, while 0.0f and -0.0f are unequal and also hash
     * differently.
     */
    private Float days;

    private Float nights;

    /**
     * Declared as a general Collection, so equals delegates to whatever implementation is set. By
     * the List and Set contracts, a List and a Set holding the same ids are not equal, and two
     * Lists compare in order.
     */
    private Collection<Long> manageUserIds;

    /**
     * Unlike manageUserIds this is a Set, so equality and hash ignore element order and no
     * duplicate codes can be held.
     */
    private Set<String> bizUnitCodes;

    public String getCorpId() {
        return this.corpId;
    }

    public String getProductCode() {
        return this.productCode;
    }

    public String getName() {
        return this.name;
    }

    public String getExamPeriod() {
        return this.examPeriod;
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

    public Integer getStatus() {
        return this.status;
    }

    public Integer getIsStay() {
        return this.isStay;
    }

    public Long getSubjectUnitId() {
        return this.subjectUnitId;
    }

    public Long getProvinceOfficeNodeId() {
        return this.provinceOfficeNodeId;
    }

    public String getQuery() {
        return this.query;
    }

    public Integer getOffset() {
        return this.offset;
    }

    public Integer getLimit() {
        return this.limit;
    }

    public Float getDays() {
        return this.days;
    }

    public Float getNights() {
        return this.nights;
    }

    /**
     * Returns the stored collection itself, not a copy. Mutating it changes this query's equals
     * and hashCode results.
     */
    public Collection<Long> getManageUserIds() {
        return this.manageUserIds;
    }

    public Set<String> getBizUnitCodes() {
        return this.bizUnitCodes;
    }

    public void setCorpId(final String corpId) {
        this.corpId = corpId;
    }

    public void setProductCode(final String productCode) {
        this.productCode = productCode;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setExamPeriod(final String examPeriod) {
        this.examPeriod = examPeriod;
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

    public void setStatus(final Integer status) {
        this.status = status;
    }

    public void setIsStay(final Integer isStay) {
        this.isStay = isStay;
    }

    public void setSubjectUnitId(final Long subjectUnitId) {
        this.subjectUnitId = subjectUnitId;
    }

    public void setProvinceOfficeNodeId(final Long provinceOfficeNodeId) {
        this.provinceOfficeNodeId = provinceOfficeNodeId;
    }

    public void setQuery(final String query) {
        this.query = query;
    }

    public void setOffset(final Integer offset) {
        this.offset = offset;
    }

    public void setLimit(final Integer limit) {
        this.limit = limit;
    }

    public void setDays(final Float days) {
        this.days = days;
    }

    public void setNights(final Float nights) {
        this.nights = nights;
    }

    /**
     * Keeps the caller's reference, so later changes to that collection show through this query. A
     * query already used as a key in a hash-based collection must not have this, or any other
     * field, changed, or it can no longer be found.
     */
    public void setManageUserIds(final Collection<Long> manageUserIds) {
        this.manageUserIds = manageUserIds;
    }

    public void setBizUnitCodes(final Set<String> bizUnitCodes) {
        this.bizUnitCodes = bizUnitCodes;
    }

    /**
     * Null-safe field-by-field comparison: two nulls match, a null and a non-null value do not,
     * and otherwise the field's own equals decides. The first mismatch returns false, so the field
     * order affects only how early it stops, not the result.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ProductQuery)) return false;
        final ProductQuery other = (ProductQuery) o;
        // Asking the other object whether it accepts this one keeps equality symmetric when a
        // subclass overrides canEqual to refuse plain ProductQuery instances.
        if (!other.canEqual((Object) this)) return false;
        final Object this$status = this.getStatus();
        final Object other$status = other.getStatus();
        if (this$status == null ? other$status != null : !this$status.equals(other$status)) return false;
        final Object this$isStay = this.getIsStay();
        final Object other$isStay = other.getIsStay();
        if (this$isStay == null ? other$isStay != null : !this$isStay.equals(other$isStay)) return false;
        final Object this$subjectUnitId = this.getSubjectUnitId();
        final Object other$subjectUnitId = other.getSubjectUnitId();
        if (this$subjectUnitId == null ? other$subjectUnitId != null : !this$subjectUnitId.equals(other$subjectUnitId))
            return false;
        final Object this$provinceOfficeNodeId = this.getProvinceOfficeNodeId();
        final Object other$provinceOfficeNodeId = other.getProvinceOfficeNodeId();
        if (this$provinceOfficeNodeId == null ? other$provinceOfficeNodeId != null : !this$provinceOfficeNodeId.equals(other$provinceOfficeNodeId))
            return false;
        final Object this$offset = this.getOffset();
        final Object other$offset = other.getOffset();
        if (this$offset == null ? other$offset != null : !this$offset.equals(other$offset)) return false;
        final Object this$limit = this.getLimit();
        final Object other$limit = other.getLimit();
        if (this$limit == null ? other$limit != null : !this$limit.equals(other$limit)) return false;
        final Object this$days = this.getDays();
        final Object other$days = other.getDays();
        if (this$days == null ? other$days != null : !this$days.equals(other$days)) return false;
        final Object this$nights = this.getNights();
        final Object other$nights = other.getNights();
        if (this$nights == null ? other$nights != null : !this$nights.equals(other$nights)) return false;
        final Object this$corpId = this.getCorpId();
        final Object other$corpId = other.getCorpId();
        if (this$corpId == null ? other$corpId != null : !this$corpId.equals(other$corpId)) return false;
        final Object this$productCode = this.getProductCode();
        final Object other$productCode = other.getProductCode();
        if (this$productCode == null ? other$productCode != null : !this$productCode.equals(other$productCode))
            return false;
        final Object this$name = this.getName();
        final Object other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        final Object this$examPeriod = this.getExamPeriod();
        final Object other$examPeriod = other.getExamPeriod();
        if (this$examPeriod == null ? other$examPeriod != null : !this$examPeriod.equals(other$examPeriod))
            return false;
        final Object this$bizUnitCode = this.getBizUnitCode();
        final Object other$bizUnitCode = other.getBizUnitCode();
        if (this$bizUnitCode == null ? other$bizUnitCode != null : !this$bizUnitCode.equals(other$bizUnitCode))
            return false;
        final Object this$examTypeCode = this.getExamTypeCode();
        final Object other$examTypeCode = other.getExamTypeCode();
        if (this$examTypeCode == null ? other$examTypeCode != null : !this$examTypeCode.equals(other$examTypeCode))
            return false;
        final Object this$productTypeCode = this.getProductTypeCode();
        final Object other$productTypeCode = other.getProductTypeCode();
        if (this$productTypeCode == null ? other$productTypeCode != null : !this$productTypeCode.equals(other$productTypeCode))
            return false;
        final Object this$protocolCode = this.getProtocolCode();
        final Object other$protocolCode = other.getProtocolCode();
        if (this$protocolCode == null ? other$protocolCode != null : !this$protocolCode.equals(other$protocolCode))
            return false;
        final Object this$query = this.getQuery();
        final Object other$query = other.getQuery();
        if (this$query == null ? other$query != null : !this$query.equals(other$query)) return false;
        final Object this$manageUserIds = this.getManageUserIds();
        final Object other$manageUserIds = other.getManageUserIds();
        if (this$manageUserIds == null ? other$manageUserIds != null : !this$manageUserIds.equals(other$manageUserIds))
            return false;
        final Object this$bizUnitCodes = this.getBizUnitCodes();
        final Object other$bizUnitCodes = other.getBizUnitCodes();
        if (this$bizUnitCodes == null ? other$bizUnitCodes != null : !this$bizUnitCodes.equals(other$bizUnitCodes))
            return false;
        return true;
    }

    /**
     * A subclass that adds its own fields to equals needs to override this too and accept only its
     * own type. Otherwise comparisons against a plain ProductQuery can give different answers in
     * each direction.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ProductQuery;
    }

    /**
     * Folds the same nineteen fields as equals, so equal queries always hash alike. Each step
     * multiplies the running value by 59 and adds the field's hash, or 43 for null, with int
     * overflow wrapping silently.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        // With every field null the fold runs 1, then 1*59+43 = 102, then 102*59+43 = 6061, and so
        // on through all nineteen steps.
        int result = 1;
        final Object $status = this.getStatus();
        result = result * PRIME + ($status == null ? 43 : $status.hashCode());
        final Object $isStay = this.getIsStay();
        result = result * PRIME + ($isStay == null ? 43 : $isStay.hashCode());
        final Object $subjectUnitId = this.getSubjectUnitId();
        result = result * PRIME + ($subjectUnitId == null ? 43 : $subjectUnitId.hashCode());
        final Object $provinceOfficeNodeId = this.getProvinceOfficeNodeId();
        result = result * PRIME + ($provinceOfficeNodeId == null ? 43 : $provinceOfficeNodeId.hashCode());
        final Object $offset = this.getOffset();
        result = result * PRIME + ($offset == null ? 43 : $offset.hashCode());
        final Object $limit = this.getLimit();
        result = result * PRIME + ($limit == null ? 43 : $limit.hashCode());
        final Object $days = this.getDays();
        result = result * PRIME + ($days == null ? 43 : $days.hashCode());
        final Object $nights = this.getNights();
        result = result * PRIME + ($nights == null ? 43 : $nights.hashCode());
        final Object $corpId = this.getCorpId();
        result = result * PRIME + ($corpId == null ? 43 : $corpId.hashCode());
        final Object $productCode = this.getProductCode();
        result = result * PRIME + ($productCode == null ? 43 : $productCode.hashCode());
        final Object $name = this.getName();
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        final Object $examPeriod = this.getExamPeriod();
        result = result * PRIME + ($examPeriod == null ? 43 : $examPeriod.hashCode());
        final Object $bizUnitCode = this.getBizUnitCode();
        result = result * PRIME + ($bizUnitCode == null ? 43 : $bizUnitCode.hashCode());
        final Object $examTypeCode = this.getExamTypeCode();
        result = result * PRIME + ($examTypeCode == null ? 43 : $examTypeCode.hashCode());
        final Object $productTypeCode = this.getProductTypeCode();
        result = result * PRIME + ($productTypeCode == null ? 43 : $productTypeCode.hashCode());
        final Object $protocolCode = this.getProtocolCode();
        result = result * PRIME + ($protocolCode == null ? 43 : $protocolCode.hashCode());
        final Object $query = this.getQuery();
        result = result * PRIME + ($query == null ? 43 : $query.hashCode());
        final Object $manageUserIds = this.getManageUserIds();
        result = result * PRIME + ($manageUserIds == null ? 43 : $manageUserIds.hashCode());
        final Object $bizUnitCodes = this.getBizUnitCodes();
        result = result * PRIME + ($bizUnitCodes == null ? 43 : $bizUnitCodes.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Null fields print as the text null and collections print through their own toString, so
        // the output grows with the size of the id collections.
        return "ProductQuery(corpId=" + this.getCorpId() + ", productCode=" + this.getProductCode() + ", name=" + this.getName() + ", examPeriod=" + this.getExamPeriod() + ", bizUnitCode=" + this.getBizUnitCode() + ", examTypeCode=" + this.getExamTypeCode() + ", productTypeCode=" + this.getProductTypeCode() + ", protocolCode=" + this.getProtocolCode() + ", status=" + this.getStatus() + ", isStay=" + this.getIsStay() + ", subjectUnitId=" + this.getSubjectUnitId() + ", provinceOfficeNodeId=" + this.getProvinceOfficeNodeId() + ", query=" + this.getQuery() + ", offset=" + this.getOffset() + ", limit=" + this.getLimit() + ", days=" + this.getDays() + ", nights=" + this.getNights() + ", manageUserIds=" + this.getManageUserIds() + ", bizUnitCodes=" + this.getBizUnitCodes() + ")";
    }

}
