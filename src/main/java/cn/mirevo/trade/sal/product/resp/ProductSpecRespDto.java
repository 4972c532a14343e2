/*
 * Describes one product specification for a response. Business unit, exam type and product type
 * each appear as a code plus a name, alongside class hours, days, nights and a stay flag. Besides
 * the plain accessors, toParam turns the spec into a CourseQueryParam by copying its properties by
 * name, so the spec can serve as query input. equals and hashCode take all eleven fields into
 * account in the same order, which keeps the hashes of equal objects equal. No field is validated
 * or defaulted, so any of them may be null.
 */
package cn.mirevo.trade.sal.product.resp;

import cn.mirevo.trade.dal.course.dto.CourseQueryParam;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import org.springframework.beans.BeanUtils;

@ApiModel("产品规格响应")
public class ProductSpecRespDto {

    @ApiModelProperty("id")
    private Long id;

    @ApiModelProperty("项目编码")
    private String bizUnitCode;

    /**
     * Set independently of bizUnitCode; nothing here keeps the name in step with the code, and the
     * same holds for the other name fields.
     */
    private String bizUnitName;

    @ApiModelProperty("考试类型编码")
    private String examTypeCode;

    private String examTypeName;

    @ApiModelProperty("产品类型编码")
    private String productTypeCode;

    private String productTypeName;

    /**
     * Float allows fractional values such as 1.5, but equality on these fields is an exact Float
     * comparison with no tolerance, so 1.5f and a computed 1.4999999f differ.
     */
    @ApiModelProperty("课时")
    private Float classHour;

    @ApiModelProperty("天")
    private Float days;

    @ApiModelProperty("晚")
    private Float nights;

    /**
     * Any Integer or null is accepted; the setter does not enforce a 0 or 1 range.
     */
    @ApiModelProperty("是否包住宿 0:否 1:是")
    private Integer isStay;

    /**
     * Builds a fresh CourseQueryParam and uses Spring's BeanUtils to copy each readable property
     * of this object into the writable property of the same name and compatible type on it. The
     * copy reads through this class's getters, so removing or renaming a getter or a matching
     * setter silently drops that value instead of failing. Properties with no match keep the
     * param's own defaults. Because the param is new on each call, changing it never alters this
     * object.
     */
    public CourseQueryParam toParam() {
        CourseQueryParam param = new CourseQueryParam();
        BeanUtils.copyProperties(this, param);
        return param;
    }

    public Long getId() {
        return this.id;
    }

    public String getBizUnitCode() {
        return this.bizUnitCode;
    }

    public String getBizUnitName() {
        return this.bizUnitName;
    }

    public String getExamTypeCode() {
        return this.examTypeCode;
    }

    public String getExamTypeName() {
        return this.examTypeName;
    }

    public String getProductTypeCode() {
        return this.productTypeCode;
    }

    public String getProductTypeName() {
        return this.productTypeName;
    }

    public Float getClassHour() {
        return this.classHour;
    }

    public Float getDays() {
        return this.days;
    }

    public Float getNights() {
        return this.nights;
    }

    /**
     * Returns the raw Integer, so a caller that unboxes it to int gets a NullPointerException when
     * it is unset.
     */
    public Integer getIsStay() {
        return this.isStay;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setBizUnitCode(final String bizUnitCode) {
        this.bizUnitCode = bizUnitCode;
    }

    public void setBizUnitName(final String bizUnitName) {
        this.bizUnitName = bizUnitName;
    }

    public void setExamTypeCode(final String examTypeCode) {
        this.examTypeCode = examTypeCode;
    }

    public void setExamTypeName(final String examTypeName) {
        this.examTypeName = examTypeName;
    }

    public void setProductTypeCode(final String productTypeCode) {
        this.productTypeCode = productTypeCode;
    }

    public void setProductTypeName(final String productTypeName) {
        this.productTypeName = productTypeName;
    }

    public void setClassHour(final Float classHour) {
        this.classHour = classHour;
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

    /**
     * Compares the id, hours, days, nights and stay flag first, then the six strings, and returns
     * false at the first mismatch; null matches only null. The Float fields use Float.equals,
     * which compares bit patterns, so NaN equals NaN while 0.0f and -0.0f differ.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ProductSpecRespDto)) return false;
        final ProductSpecRespDto other = (ProductSpecRespDto)o;
        // Calling canEqual on the other object keeps equality symmetric if a subclass overrides
        // canEqual.
        if (!other.canEqual((Object)this)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$classHour = this.getClassHour();
        final Object other$classHour = other.getClassHour();
        if (this$classHour == null ? other$classHour != null : !this$classHour.equals(other$classHour)) return false;
        final Object this$days = this.getDays();
        final Object other$days = other.getDays();
        if (this$days == null ? other$days != null : !this$days.equals(other$days)) return false;
        final Object this$nights = this.getNights();
        final Object other$nights = other.getNights();
        if (this$nights == null ? other$nights != null : !this$nights.equals(other$nights)) return false;
        final Object this$isStay = this.getIsStay();
        final Object other$isStay = other.getIsStay();
        if (this$isStay == null ? other$isStay != null : !this$isStay.equals(other$isStay)) return false;
        final Object this$bizUnitCode = this.getBizUnitCode();
        final Object other$bizUnitCode = other.getBizUnitCode();
        if (this$bizUnitCode == null ? other$bizUnitCode != null : !this$bizUnitCode.equals(other$bizUnitCode)) return false;
        final Object this$bizUnitName = this.getBizUnitName();
        final Object other$bizUnitName = other.getBizUnitName();
        if (this$bizUnitName == null ? other$bizUnitName != null : !this$bizUnitName.equals(other$bizUnitName)) return false;
        final Object this$examTypeCode = this.getExamTypeCode();
        final Object other$examTypeCode = other.getExamTypeCode();
        if (this$examTypeCode == null ? other$examTypeCode != null : !this$examTypeCode.equals(other$examTypeCode)) return false;
        final Object this$examTypeName = this.getExamTypeName();
        final Object other$examTypeName = other.getExamTypeName();
        if (this$examTypeName == null ? other$examTypeName != null : !this$examTypeName.equals(other$examTypeName)) return false;
        final Object this$productTypeCode = this.getProductTypeCode();
        final Object other$productTypeCode = other.getProductTypeCode();
        if (this$productTypeCode == null ? other$productTypeCode != null : !this$productTypeCode.equals(other$productTypeCode)) return false;
        final Object this$productTypeName = this.getProductTypeName();
        final Object other$productTypeName = other.getProductTypeName();
        if (this$productTypeName == null ? other$productTypeName != null : !this$productTypeName.equals(other$productTypeName)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ProductSpecRespDto;
    }

    /**
     * Folds the fields as result = result*59 + field hash, using 43 for null. With every field
     * null the steps run 102, 6061, 357642, 21100921 and 1244954382. The sixth step exceeds the
     * int range and wraps, so the final value can be negative, and Java int arithmetic allows this
     * without error.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $classHour = this.getClassHour();
        // Float.hashCode is derived from the float's bit pattern, which matches how Float.equals
        // decides equality above.
        result = result * PRIME + ($classHour == null ? 43 : $classHour.hashCode());
        final Object $days = this.getDays();
        result = result * PRIME + ($days == null ? 43 : $days.hashCode());
        final Object $nights = this.getNights();
        result = result * PRIME + ($nights == null ? 43 : $nights.hashCode());
        final Object $isStay = this.getIsStay();
        result = result * PRIME + ($isStay == null ? 43 : $isStay.hashCode());
        final Object $bizUnitCode = this.getBizUnitCode();
        result = result * PRIME + ($bizUnitCode == null ? 43 : $bizUnitCode.hashCode());
        final Object $bizUnitName = this.getBizUnitName();
        result = result * PRIME + ($bizUnitName == null ? 43 : $bizUnitName.hashCode());
        final Object $examTypeCode = this.getExamTypeCode();
        result = result * PRIME + ($examTypeCode == null ? 43 : $examTypeCode.hashCode());
        final Object $examTypeName = this.getExamTypeName();
        result = result * PRIME + ($examTypeName == null ? 43 : $examTypeName.hashCode());
        final Object $productTypeCode = this.getProductTypeCode();
        result = result * PRIME + ($productTypeCode == null ? 43 : $productTypeCode.hashCode());
        final Object $productTypeName = this.getProductTypeName();
        result = result * PRIME + ($productTypeName == null ? 43 : $productTypeName.hashCode());
        return result;
    }

    /**
     * Prints all eleven fields in declaration order, and a null field appears as the text null.
     */
    @Override
    public String toString() {
        return "ProductSpecRespDto(id=" + this.getId() + ", bizUnitCode=" + this.getBizUnitCode() + ", bizUnitName=" + this.getBizUnitName() + ", examTypeCode=" + this.getExamTypeCode() + ", examTypeName=" + this.getExamTypeName() + ", productTypeCode=" + this.getProductTypeCode() + ", productTypeName=" + this.getProductTypeName() + ", classHour=" + this.getClassHour() + ", days=" + this.getDays() + ", nights=" + this.getNights() + ", isStay=" + this.getIsStay() + ")";
    }
}
