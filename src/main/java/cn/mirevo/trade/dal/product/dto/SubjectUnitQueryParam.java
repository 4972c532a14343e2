/*
 * Holds the search criteria, permission scope and paging settings for a subject unit lookup as a
 * mutable bean whose fields all start as null and are set one by one through the setters. Days and
 * nights are each expressed as a pair of begin and end values rather than single numbers. Paging
 * is carried by a nested PageDto instead of offset and limit fields. equals, hashCode and toString
 * each read all fourteen fields through their getters, which keeps them consistent only while
 * every new field is added to all three.
 */
package cn.mirevo.trade.dal.product.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Set;

/**
 * Unlike ProductQuery, this class carries no Swagger annotations. It also types manageUserIds as a
 * Set, where ProductQuery accepts any Collection.
 */
public class SubjectUnitQueryParam {


    private String subjectUnitName;


    private String bizUnitCode;


    private String examTypeCode;


    private String examPeriod;


    private String productTypeCode;

    /**
     * The two values are stored independently. No code here checks that daysBegin is not above
     * daysEnd, so a reversed pair is kept as given, and either one may be null on its own.
     */
    private Float daysBegin;
    private Float daysEnd;

    /**
     * Same pairing for nights. As Float values, each compares by bit pattern in equals, so NaN
     * matches NaN and 0.0f differs from -0.0f.
     */
    private Float nightsBegin;
    private Float nightsEnd;

    private String query;

    /**
     * Paging lives in this nested object, so equals and hashCode for the whole param depend on how
     * PageDto implements its own equals and hashCode.
     */
    private PageDto pageDto;

    private String corpId;

    /**
     * A Set, so equality ignores order. The setter keeps the caller's set itself, so later
     * additions to it change this param's hash.
     */
    private Set<Long> manageUserIds;

    private Set<String> bizUnitCodes;

    public String getSubjectUnitName() {
        return this.subjectUnitName;
    }

    public String getBizUnitCode() {
        return this.bizUnitCode;
    }

    public String getExamTypeCode() {
        return this.examTypeCode;
    }

    public String getExamPeriod() {
        return this.examPeriod;
    }

    public String getProductTypeCode() {
        return this.productTypeCode;
    }

    public Float getDaysBegin() {
        return this.daysBegin;
    }

    public Float getDaysEnd() {
        return this.daysEnd;
    }

    public Float getNightsBegin() {
        return this.nightsBegin;
    }

    public Float getNightsEnd() {
        return this.nightsEnd;
    }

    public String getQuery() {
        return this.query;
    }

    public PageDto getPageDto() {
        return this.pageDto;
    }

    public String getCorpId() {
        return this.corpId;
    }

    /**
     * Returns the stored set itself; callers that add to it alter this object's equality and hash.
     */
    public Set<Long> getManageUserIds() {
        return this.manageUserIds;
    }

    public Set<String> getBizUnitCodes() {
        return this.bizUnitCodes;
    }

    public void setSubjectUnitName(final String subjectUnitName) {
        this.subjectUnitName = subjectUnitName;
    }

    public void setBizUnitCode(final String bizUnitCode) {
        this.bizUnitCode = bizUnitCode;
    }

    public void setExamTypeCode(final String examTypeCode) {
        this.examTypeCode = examTypeCode;
    }

    public void setExamPeriod(final String examPeriod) {
        this.examPeriod = examPeriod;
    }

    public void setProductTypeCode(final String productTypeCode) {
        this.productTypeCode = productTypeCode;
    }

    public void setDaysBegin(final Float daysBegin) {
        this.daysBegin = daysBegin;
    }

    public void setDaysEnd(final Float daysEnd) {
        this.daysEnd = daysEnd;
    }

    public void setNightsBegin(final Float nightsBegin) {
        this.nightsBegin = nightsBegin;
    }

    public void setNightsEnd(final Float nightsEnd) {
        this.nightsEnd = nightsEnd;
    }

    public void setQuery(final String query) {
        this.query = query;
    }

    /**
     * Stores the PageDto reference given, so changing that object afterwards changes this param's
     * paging too.
     */
    public void setPageDto(final PageDto pageDto) {
        this.pageDto = pageDto;
    }

    public void setCorpId(final String corpId) {
        this.corpId = corpId;
    }

    public void setManageUserIds(final Set<Long> manageUserIds) {
        this.manageUserIds = manageUserIds;
    }

    public void setBizUnitCodes(final Set<String> bizUnitCodes) {
        this.bizUnitCodes = bizUnitCodes;
    }

    /**
     * Compares the fourteen fields with the same null-safe rule as ProductQuery: both null
     * matches, one null does not, and otherwise the field's equals decides. It returns false at
     * the first difference.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof SubjectUnitQueryParam)) return false;
        final SubjectUnitQueryParam other = (SubjectUnitQueryParam) o;
        // Checking canEqual on the other side keeps the result symmetric for subclasses that
        // narrow canEqual.
        if (!other.canEqual((Object) this)) return false;
        final Object this$daysBegin = this.getDaysBegin();
        final Object other$daysBegin = other.getDaysBegin();
        if (this$daysBegin == null ? other$daysBegin != null : !this$daysBegin.equals(other$daysBegin)) return false;
        final Object this$daysEnd = this.getDaysEnd();
        final Object other$daysEnd = other.getDaysEnd();
        if (this$daysEnd == null ? other$daysEnd != null : !this$daysEnd.equals(other$daysEnd)) return false;
        final Object this$nightsBegin = this.getNightsBegin();
        final Object other$nightsBegin = other.getNightsBegin();
        if (this$nightsBegin == null ? other$nightsBegin != null : !this$nightsBegin.equals(other$nightsBegin))
            return false;
        final Object this$nightsEnd = this.getNightsEnd();
        final Object other$nightsEnd = other.getNightsEnd();
        if (this$nightsEnd == null ? other$nightsEnd != null : !this$nightsEnd.equals(other$nightsEnd)) return false;
        final Object this$subjectUnitName = this.getSubjectUnitName();
        final Object other$subjectUnitName = other.getSubjectUnitName();
        if (this$subjectUnitName == null ? other$subjectUnitName != null : !this$subjectUnitName.equals(other$subjectUnitName))
            return false;
        final Object this$bizUnitCode = this.getBizUnitCode();
        final Object other$bizUnitCode = other.getBizUnitCode();
        if (this$bizUnitCode == null ? other$bizUnitCode != null : !this$bizUnitCode.equals(other$bizUnitCode))
            return false;
        final Object this$examTypeCode = this.getExamTypeCode();
        final Object other$examTypeCode = other.getExamTypeCode();
        if (this$examTypeCode == null ? other$examTypeCode != null : !this$examTypeCode.equals(other$examTypeCode))
            return false;
        final Object this$examPeriod = this.getExamPeriod();
        final Object other$examPeriod = other.getExamPeriod();
        if (this$examPeriod == null ? other$examPeriod != null : !this$examPeriod.equals(other$examPeriod))
            return false;
        final Object this$productTypeCode = this.getProductTypeCode();
        final Object other$productTypeCode = other.getProductTypeCode();
        if (this$productTypeCode == null ? other$productTypeCode != null : !this$productTypeCode.equals(other$productTypeCode))
            return false;
        final Object this$query = this.getQuery();
        final Object other$query = other.getQuery();
        if (this$query == null ? other$query != null : !this$query.equals(other$query)) return false;
        final Object this$pageDto = this.getPageDto();
        final Object other$pageDto = other.getPageDto();
        // Delegates to PageDto.equals, so two params with separately built but identical paging
        // are equal only if PageDto defines equality by value.
        if (this$pageDto == null ? other$pageDto != null : !this$pageDto.equals(other$pageDto)) return false;
        final Object this$corpId = this.getCorpId();
        final Object other$corpId = other.getCorpId();
        if (this$corpId == null ? other$corpId != null : !this$corpId.equals(other$corpId)) return false;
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
     * A subclass that adds fields to equals needs to override this as well and accept only its own
     * type.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof SubjectUnitQueryParam;
    }

    /**
     * Same fold as ProductQuery over the fields equals compares: start at 1, then multiply by 59
     * and add each field's hash, or 43 for null. With all fourteen fields null, the first two
     * steps give 102 and 6061, and overflow wraps without error.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $daysBegin = this.getDaysBegin();
        result = result * PRIME + ($daysBegin == null ? 43 : $daysBegin.hashCode());
        final Object $daysEnd = this.getDaysEnd();
        result = result * PRIME + ($daysEnd == null ? 43 : $daysEnd.hashCode());
        final Object $nightsBegin = this.getNightsBegin();
        result = result * PRIME + ($nightsBegin == null ? 43 : $nightsBegin.hashCode());
        final Object $nightsEnd = this.getNightsEnd();
        result = result * PRIME + ($nightsEnd == null ? 43 : $nightsEnd.hashCode());
        final Object $subjectUnitName = this.getSubjectUnitName();
        result = result * PRIME + ($subjectUnitName == null ? 43 : $subjectUnitName.hashCode());
        final Object $bizUnitCode = this.getBizUnitCode();
        result = result * PRIME + ($bizUnitCode == null ? 43 : $bizUnitCode.hashCode());
        final Object $examTypeCode = this.getExamTypeCode();
        result = result * PRIME + ($examTypeCode == null ? 43 : $examTypeCode.hashCode());
        final Object $examPeriod = this.getExamPeriod();
        result = result * PRIME + ($examPeriod == null ? 43 : $examPeriod.hashCode());
        final Object $productTypeCode = this.getProductTypeCode();
        result = result * PRIME + ($productTypeCode == null ? 43 : $productTypeCode.hashCode());
        final Object $query = this.getQuery();
        result = result * PRIME + ($query == null ? 43 : $query.hashCode());
        final Object $pageDto = this.getPageDto();
        result = result * PRIME + ($pageDto == null ? 43 : $pageDto.hashCode());
        final Object $corpId = this.getCorpId();
        result = result * PRIME + ($corpId == null ? 43 : $corpId.hashCode());
        final Object $manageUserIds = this.getManageUserIds();
        result = result * PRIME + ($manageUserIds == null ? 43 : $manageUserIds.hashCode());
        final Object $bizUnitCodes = this.getBizUnitCodes();
        result = result * PRIME + ($bizUnitCodes == null ? 43 : $bizUnitCodes.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints nulls as null and delegates the nested PageDto and both sets to their own
        // toString.
        return "SubjectUnitQueryParam(subjectUnitName=" + this.getSubjectUnitName() + ", bizUnitCode=" + this.getBizUnitCode() + ", examTypeCode=" + this.getExamTypeCode() + ", examPeriod=" + this.getExamPeriod() + ", productTypeCode=" + this.getProductTypeCode() + ", daysBegin=" + this.getDaysBegin() + ", daysEnd=" + this.getDaysEnd() + ", nightsBegin=" + this.getNightsBegin() + ", nightsEnd=" + this.getNightsEnd() + ", query=" + this.getQuery() + ", pageDto=" + this.getPageDto() + ", corpId=" + this.getCorpId() + ", manageUserIds=" + this.getManageUserIds() + ", bizUnitCodes=" + this.getBizUnitCodes() + ")";
    }

}
