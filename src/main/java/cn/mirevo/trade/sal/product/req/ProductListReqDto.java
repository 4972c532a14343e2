/*
 * Carries the filters and paging of a product list request and turns them into a ProductQuery for
 * the data layer. toQuery copies the properties whose names match, then writes the caller's corpId
 * and the page's offset and limit onto the query. It also puts a default PageDto on this object
 * when none was sent. equals, hashCode and toString each walk all fifteen fields in the same
 * null-safe way, so two requests with the same values compare equal and hash alike.
 */
package cn.mirevo.trade.sal.product.req;

import cn.mirevo.trade.dal.product.dto.ProductQuery;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Optional;

import org.springframework.beans.BeanUtils;

/**
 * 产品列表查询
 *
 */
@ApiModel("产品列表请求")
public class ProductListReqDto {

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

    @ApiModelProperty("状态 1:上线 2:下线")
    private Integer status;

    /**
     * Days and nights are boxed Floats, so equals compares them with Float.equals: 1.5f matches
     * 1.5f, 0.0f and -0.0f count as different, and NaN equals NaN.
     */
    @ApiModelProperty("天数")
    private Float days;

    @ApiModelProperty("晚数")
    private Float nights;

    @ApiModelProperty("是否住宿")
    private Integer isStay;

    @ApiModelProperty("省级")
    private Long provinceOfficeNodeId;

    /**
     * May arrive null; toQuery then stores a new PageDto here and pages with that object's
     * defaults.
     */
    private PageDto pageDto;

    private String query;
    /**
     * 科目编码
     */
    private String subjectUnitCode;

    /**
     * Builds the data-layer query scoped to the given corpId; this class has no corpId field of
     * its own, so the tenant always comes from the argument. It changes this object: a null
     * pageDto is replaced, so the request's equals, hashCode and toString can differ before and
     * after the call.
     */
    public ProductQuery toQuery(String corpId){
        ProductQuery productQuery = new ProductQuery();
        // Spring copies each property that is readable here and writable on ProductQuery with a
        // matching name and assignable type. Null values are copied too, so filters left unset
        // reach the query as null rather than keeping any default the query had.
        BeanUtils.copyProperties(this, productQuery);
        //设置corpId
        productQuery.setCorpId(corpId);
        //设置分页
        pageDto = Optional.ofNullable(pageDto).orElse(new PageDto());
        // Offset and limit are set by hand because this class exposes no offset or limit property
        // for the copy to carry. The defaulting line above writes back into the field, so from
        // here on getPageDto is never null.
        productQuery.setOffset(pageDto.getOffset());
        productQuery.setLimit(pageDto.getPageSize());
        return productQuery;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getName() {
        return name;
    }

    public String getExamPeriod() {
        return examPeriod;
    }

    public String getBizUnitCode() {
        return bizUnitCode;
    }

    public String getExamTypeCode() {
        return examTypeCode;
    }

    public String getProductTypeCode() {
        return productTypeCode;
    }

    public String getProtocolCode() {
        return protocolCode;
    }

    public Integer getStatus() {
        return status;
    }

    public Float getDays() {
        return days;
    }

    public Float getNights() {
        return nights;
    }

    public Integer getIsStay() {
        return isStay;
    }

    public Long getProvinceOfficeNodeId() {
        return provinceOfficeNodeId;
    }

    public PageDto getPageDto() {
        return pageDto;
    }

    public String getQuery() {
        return query;
    }

    public String getSubjectUnitCode() {
        return subjectUnitCode;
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

    public void setDays(final Float days) {
        this.days = days;
    }

    public void setNights(final Float nights) {
        this.nights = nights;
    }

    public void setIsStay(final Integer isStay) {
        this.isStay = isStay;
    }

    public void setProvinceOfficeNodeId(final Long provinceOfficeNodeId) {
        this.provinceOfficeNodeId = provinceOfficeNodeId;
    }

    public void setPageDto(final PageDto pageDto) {
        this.pageDto = pageDto;
    }

    public void setQuery(final String query) {
        this.query = query;
    }

    public void setSubjectUnitCode(final String subjectUnitCode) {
        this.subjectUnitCode = subjectUnitCode;
    }

    @Override
    public boolean equals(final Object o) {
        // Checks identity first, then type, then asks the other object's canEqual, so a subclass
        // that narrows canEqual can refuse to equal a plain instance and equals stays symmetric.
        if (o == this) return true;
        if (!(o instanceof ProductListReqDto)) return false;
        final ProductListReqDto other = (ProductListReqDto) o;
        if (!other.canEqual((Object) this)) return false;
        // Each field pair matches when both are null or the first one's equals accepts the second;
        // the first mismatch returns false, and the order of checks does not change the answer.
        final Object this$status = this.getStatus();
        final Object other$status = other.getStatus();
        if (this$status == null ? other$status != null : !this$status.equals(other$status)) return false;
        final Object this$days = this.getDays();
        final Object other$days = other.getDays();
        if (this$days == null ? other$days != null : !this$days.equals(other$days)) return false;
        final Object this$nights = this.getNights();
        final Object other$nights = other.getNights();
        if (this$nights == null ? other$nights != null : !this$nights.equals(other$nights)) return false;
        final Object this$isStay = this.getIsStay();
        final Object other$isStay = other.getIsStay();
        if (this$isStay == null ? other$isStay != null : !this$isStay.equals(other$isStay)) return false;
        final Object this$provinceOfficeNodeId = this.getProvinceOfficeNodeId();
        final Object other$provinceOfficeNodeId = other.getProvinceOfficeNodeId();
        if (this$provinceOfficeNodeId == null ? other$provinceOfficeNodeId != null : !this$provinceOfficeNodeId.equals(other$provinceOfficeNodeId))
            return false;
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
        // Because toQuery can swap a null pageDto for a new one, two requests that were equal can
        // stop matching here if toQuery ran on only one of them.
        final Object this$pageDto = this.getPageDto();
        final Object other$pageDto = other.getPageDto();
        if (this$pageDto == null ? other$pageDto != null : !this$pageDto.equals(other$pageDto)) return false;
        final Object this$query = this.getQuery();
        final Object other$query = other.getQuery();
        if (this$query == null ? other$query != null : !this$query.equals(other$query)) return false;
        final Object this$subjectUnitCode = this.getSubjectUnitCode();
        final Object other$subjectUnitCode = other.getSubjectUnitCode();
        if (this$subjectUnitCode == null ? other$subjectUnitCode != null : !this$subjectUnitCode.equals(other$subjectUnitCode))
            return false;
        return true;
    }

    /**
     * Returning true for any ProductListReqDto means only a subclass that overrides this can opt
     * out of equality with the base type.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ProductListReqDto;
    }

    @Override
    public int hashCode() {
        // Folds the same fields equals reads into one int: result = result * 59 + the field's
        // hash, with 43 used for null. For example, with only status = 1 set, the first step gives
        // 1 * 59 + 1 = 60 and the next null field gives 60 * 59 + 43 = 3583. Int overflow wraps
        // silently, so large values are expected and harmless.
        final int PRIME = 59;
        int result = 1;
        final Object $status = this.getStatus();
        result = result * PRIME + ($status == null ? 43 : $status.hashCode());
        final Object $days = this.getDays();
        result = result * PRIME + ($days == null ? 43 : $days.hashCode());
        final Object $nights = this.getNights();
        result = result * PRIME + ($nights == null ? 43 : $nights.hashCode());
        final Object $isStay = this.getIsStay();
        result = result * PRIME + ($isStay == null ? 43 : $isStay.hashCode());
        final Object $provinceOfficeNodeId = this.getProvinceOfficeNodeId();
        result = result * PRIME + ($provinceOfficeNodeId == null ? 43 : $provinceOfficeNodeId.hashCode());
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
        final Object $pageDto = this.getPageDto();
        result = result * PRIME + ($pageDto == null ? 43 : $pageDto.hashCode());
        final Object $query = this.getQuery();
        result = result * PRIME + ($query == null ? 43 : $query.hashCode());
        final Object $subjectUnitCode = this.getSubjectUnitCode();
        result = result * PRIME + ($subjectUnitCode == null ? 43 : $subjectUnitCode.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Lists every field, printing null ones as the text null; pageDto appears through its own
        // toString.
        return "ProductListReqDto(productCode=" + this.getProductCode() + ", name=" + this.getName() + ", examPeriod=" + this.getExamPeriod() + ", bizUnitCode=" + this.getBizUnitCode() + ", examTypeCode=" + this.getExamTypeCode() + ", productTypeCode=" + this.getProductTypeCode() + ", protocolCode=" + this.getProtocolCode() + ", status=" + this.getStatus() + ", days=" + this.getDays() + ", nights=" + this.getNights() + ", isStay=" + this.getIsStay() + ", provinceOfficeNodeId=" + this.getProvinceOfficeNodeId() + ", pageDto=" + this.getPageDto() + ", query=" + this.getQuery() + ", subjectUnitCode=" + this.getSubjectUnitCode() + ")";
    }
}
