/*
 * Pairs a protocol rule id with lists of products and product specs, as a plain response model
 * with value-based equality. Fields are set and read through accessors with no checks, so any of
 * them may be null. equals and hashCode both cover exactly these three fields, which keeps the
 * hashes of equal objects equal.
 */
package cn.mirevo.trade.sal.product.resp;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel("产品协议规则")
public class ProductProtocolRuleSupplyRespDto {

    @ApiModelProperty("协议规则id")
    private Long protocolRuleId;
    /**
     * The setter keeps the given list reference rather than a copy, so changes the caller makes to
     * it later are visible through the getter.
     */
    @ApiModelProperty("产品，选课池")
    private List<ProductListRespDto> simpleProductRespDtos;
    @ApiModelProperty("产品规格，选课池")
    private List<ProductSpecRespDto> productSpecRespDtos;

    public Long getProtocolRuleId() {
        return this.protocolRuleId;
    }

    public List<ProductListRespDto> getSimpleProductRespDtos() {
        return this.simpleProductRespDtos;
    }

    public List<ProductSpecRespDto> getProductSpecRespDtos() {
        return this.productSpecRespDtos;
    }

    /**
     * The id is taken as given: null, zero and negative values all pass without any check.
     */
    public void setProtocolRuleId(final Long protocolRuleId) {
        this.protocolRuleId = protocolRuleId;
    }

    public void setSimpleProductRespDtos(final List<ProductListRespDto> simpleProductRespDtos) {
        this.simpleProductRespDtos = simpleProductRespDtos;
    }

    public void setProductSpecRespDtos(final List<ProductSpecRespDto> productSpecRespDtos) {
        this.productSpecRespDtos = productSpecRespDtos;
    }

    /**
     * Compares the fields in declaration order and returns false at the first mismatch. Null
     * equals only null, and the lists must hold equal elements in the same order.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ProductProtocolRuleSupplyRespDto)) return false;
        final ProductProtocolRuleSupplyRespDto other = (ProductProtocolRuleSupplyRespDto)o;
        // The reversed canEqual call lets a subclass that overrides canEqual refuse equality in
        // both directions.
        if (!other.canEqual((Object)this)) return false;
        final Object this$protocolRuleId = this.getProtocolRuleId();
        final Object other$protocolRuleId = other.getProtocolRuleId();
        if (this$protocolRuleId == null ? other$protocolRuleId != null : !this$protocolRuleId.equals(other$protocolRuleId)) return false;
        final Object this$simpleProductRespDtos = this.getSimpleProductRespDtos();
        final Object other$simpleProductRespDtos = other.getSimpleProductRespDtos();
        if (this$simpleProductRespDtos == null ? other$simpleProductRespDtos != null : !this$simpleProductRespDtos.equals(other$simpleProductRespDtos)) return false;
        final Object this$productSpecRespDtos = this.getProductSpecRespDtos();
        final Object other$productSpecRespDtos = other.getProductSpecRespDtos();
        if (this$productSpecRespDtos == null ? other$productSpecRespDtos != null : !this$productSpecRespDtos.equals(other$productSpecRespDtos)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ProductProtocolRuleSupplyRespDto;
    }

    /**
     * Each field adds result*59 plus its hash, using 43 for null. With all three fields null the
     * result goes 1*59+43=102, then 102*59+43=6061, then 6061*59+43=357642.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $protocolRuleId = this.getProtocolRuleId();
        result = result * PRIME + ($protocolRuleId == null ? 43 : $protocolRuleId.hashCode());
        final Object $simpleProductRespDtos = this.getSimpleProductRespDtos();
        result = result * PRIME + ($simpleProductRespDtos == null ? 43 : $simpleProductRespDtos.hashCode());
        final Object $productSpecRespDtos = this.getProductSpecRespDtos();
        result = result * PRIME + ($productSpecRespDtos == null ? 43 : $productSpecRespDtos.hashCode());
        return result;
    }

    /**
     * The list parts print through the lists' own toString, so each element's toString appears in
     * the output.
     */
    @Override
    public String toString() {
        return "ProductProtocolRuleSupplyRespDto(protocolRuleId=" + this.getProtocolRuleId() + ", simpleProductRespDtos=" + this.getSimpleProductRespDtos() + ", productSpecRespDtos=" + this.getProductSpecRespDtos() + ")";
    }
}
