/*
 * Names one product protocol rule by product code and rule id. A no-argument constructor and
 * setters support field-by-field binding, and a two-argument constructor builds one in code.
 * equals, hashCode and toString all use both fields.
 */
package cn.mirevo.trade.sal.product.req;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("产品协议规则详细请求")
public class ProductProtocolRuleDetailReqDto {

    @ApiModelProperty("产品编码")
    private String productCode;

    @ApiModelProperty("协议规则id")
    private Long protocolRuleId;

    public String getProductCode() {
        return productCode;
    }

    public Long getProtocolRuleId() {
        return protocolRuleId;
    }

    public void setProductCode(final String productCode) {
        this.productCode = productCode;
    }

    public void setProtocolRuleId(final Long protocolRuleId) {
        this.protocolRuleId = protocolRuleId;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ProductProtocolRuleDetailReqDto)) return false;
        final ProductProtocolRuleDetailReqDto other = (ProductProtocolRuleDetailReqDto) o;
        // Asking the other object's canEqual keeps equals symmetric if a subclass narrows what it
        // accepts.
        if (!other.canEqual((Object) this)) return false;
        // Both fields must match, each null-safely; a request with a null rule id equals only
        // another with a null rule id.
        final Object this$protocolRuleId = this.getProtocolRuleId();
        final Object other$protocolRuleId = other.getProtocolRuleId();
        if (this$protocolRuleId == null ? other$protocolRuleId != null : !this$protocolRuleId.equals(other$protocolRuleId))
            return false;
        final Object this$productCode = this.getProductCode();
        final Object other$productCode = other.getProductCode();
        if (this$productCode == null ? other$productCode != null : !this$productCode.equals(other$productCode))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ProductProtocolRuleDetailReqDto;
    }

    @Override
    public int hashCode() {
        // Worked example: with both fields null the result is 1 * 59 + 43 = 102, then 102 * 59 +
        // 43 = 6061. With protocolRuleId = 5L and no product code it is 1 * 59 + 5 = 64, then 64 *
        // 59 + 43 = 3819.
        final int PRIME = 59;
        int result = 1;
        final Object $protocolRuleId = this.getProtocolRuleId();
        result = result * PRIME + ($protocolRuleId == null ? 43 : $protocolRuleId.hashCode());
        final Object $productCode = this.getProductCode();
        result = result * PRIME + ($productCode == null ? 43 : $productCode.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ProductProtocolRuleDetailReqDto(productCode=" + this.getProductCode() + ", protocolRuleId=" + this.getProtocolRuleId() + ")";
    }

    /**
     * Leaves both fields null until setters fill them in.
     */
    public ProductProtocolRuleDetailReqDto() {
    }

    /**
     * Stores both arguments as given, with no null check.
     */
    public ProductProtocolRuleDetailReqDto(final String productCode, final Long protocolRuleId) {
        this.productCode = productCode;
        this.protocolRuleId = protocolRuleId;
    }
}
