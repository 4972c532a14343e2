/*
 * Carries a protocol rule response that adds an amount, a list of exam types, and lists of
 * products and product specs, with value-based equality. Callers fill it through the setters and
 * read it back through the getters. No field is checked or defaulted, so each one may be null.
 * equals, hashCode and toString use only the four fields declared here and nothing inherited from
 * ProtocolRuleRespDto.
 */
package cn.mirevo.trade.sal.product.resp;

import cn.mirevo.trade.dal.common.dto.SimpleExamTypeDto;
import cn.mirevo.trade.sal.common.resp.ProtocolRuleRespDto;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class ProductProtocolRuleRespDto extends ProtocolRuleRespDto {
    /**
     * Nullable Long with no sign or range check here; equals compares it with Long.equals, so two
     * instances holding the same value match even when they are different objects.
     */
    private Long amount;
    private List<SimpleExamTypeDto> simpleExamTypeDtos;
    /**
     * The setter stores the caller's list reference itself, so later changes the caller makes to
     * that list show through the getter and affect equals and hashCode.
     */
    @ApiModelProperty("产品，选课池")
    private List<ProductListRespDto> simpleProductRespDtos;
    @ApiModelProperty("产品规格，选课池")
    private List<ProductSpecRespDto> productSpecRespDtos;

    public Long getAmount() {
        return this.amount;
    }

    public List<SimpleExamTypeDto> getSimpleExamTypeDtos() {
        return this.simpleExamTypeDtos;
    }

    public List<ProductListRespDto> getSimpleProductRespDtos() {
        return this.simpleProductRespDtos;
    }

    public List<ProductSpecRespDto> getProductSpecRespDtos() {
        return this.productSpecRespDtos;
    }

    public void setAmount(final Long amount) {
        this.amount = amount;
    }

    public void setSimpleExamTypeDtos(final List<SimpleExamTypeDto> simpleExamTypeDtos) {
        this.simpleExamTypeDtos = simpleExamTypeDtos;
    }

    public void setSimpleProductRespDtos(final List<ProductListRespDto> simpleProductRespDtos) {
        this.simpleProductRespDtos = simpleProductRespDtos;
    }

    public void setProductSpecRespDtos(final List<ProductSpecRespDto> productSpecRespDtos) {
        this.productSpecRespDtos = productSpecRespDtos;
    }

    /**
     * Two objects are equal only when all four fields match pairwise, and null matches only null.
     * Lists compare element by element in order, so the same items in another order make the
     * objects unequal. Inherited fields are not compared, so two objects that differ only there
     * still count as equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ProductProtocolRuleRespDto)) return false;
        final ProductProtocolRuleRespDto other = (ProductProtocolRuleRespDto)o;
        // Asking the other object's canEqual keeps the test symmetric when a subclass overrides
        // canEqual to reject this type.
        if (!other.canEqual((Object)this)) return false;
        final Object this$amount = this.getAmount();
        final Object other$amount = other.getAmount();
        if (this$amount == null ? other$amount != null : !this$amount.equals(other$amount)) return false;
        final Object this$simpleExamTypeDtos = this.getSimpleExamTypeDtos();
        final Object other$simpleExamTypeDtos = other.getSimpleExamTypeDtos();
        if (this$simpleExamTypeDtos == null ? other$simpleExamTypeDtos != null : !this$simpleExamTypeDtos.equals(other$simpleExamTypeDtos)) return false;
        final Object this$simpleProductRespDtos = this.getSimpleProductRespDtos();
        final Object other$simpleProductRespDtos = other.getSimpleProductRespDtos();
        if (this$simpleProductRespDtos == null ? other$simpleProductRespDtos != null : !this$simpleProductRespDtos.equals(other$simpleProductRespDtos)) return false;
        final Object this$productSpecRespDtos = this.getProductSpecRespDtos();
        final Object other$productSpecRespDtos = other.getProductSpecRespDtos();
        if (this$productSpecRespDtos == null ? other$productSpecRespDtos != null : !this$productSpecRespDtos.equals(other$productSpecRespDtos)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ProductProtocolRuleRespDto;
    }

    /**
     * Folds each field into result as result*59 plus the field's hash, using 43 for null. With all
     * four fields null this gives 1*59+43=102, then 6061, then 357642, and finally 21100921. It
     * covers the same fields as equals, so equal objects hash alike.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $amount = this.getAmount();
        result = result * PRIME + ($amount == null ? 43 : $amount.hashCode());
        final Object $simpleExamTypeDtos = this.getSimpleExamTypeDtos();
        result = result * PRIME + ($simpleExamTypeDtos == null ? 43 : $simpleExamTypeDtos.hashCode());
        final Object $simpleProductRespDtos = this.getSimpleProductRespDtos();
        result = result * PRIME + ($simpleProductRespDtos == null ? 43 : $simpleProductRespDtos.hashCode());
        final Object $productSpecRespDtos = this.getProductSpecRespDtos();
        result = result * PRIME + ($productSpecRespDtos == null ? 43 : $productSpecRespDtos.hashCode());
        return result;
    }

    /**
     * Lists print through their own toString, so each element's text appears inline; inherited
     * fields are left out.
     */
    @Override
    public String toString() {
        return "ProductProtocolRuleRespDto(amount=" + this.getAmount() + ", simpleExamTypeDtos=" + this.getSimpleExamTypeDtos() + ", simpleProductRespDtos=" + this.getSimpleProductRespDtos() + ", productSpecRespDtos=" + this.getProductSpecRespDtos() + ")";
    }
}
