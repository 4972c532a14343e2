/*
 * Holds the input for adding one product protocol rule: a rule id, an amount, and lists of product
 * codes, exam type codes and product specs. It has no behaviour beyond accessors and value-based
 * equals, hashCode and toString over all five fields.
 */
package cn.mirevo.trade.sal.product.req;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel("产品协议规则新增请求")
public class ProductProtocolRuleAddReqDto {

    @ApiModelProperty("协议规则id")
    private Long protocolRuleId;

    @ApiModelProperty("金额，补款，退款")
    private Long amount;

    /**
     * Setters keep the caller's list reference and getters return that same reference, so edits
     * made to a list after setting it show up in this request.
     */
    @ApiModelProperty("产品codes，选课池")
    private List<String> productCodes;

    @ApiModelProperty("考试类型codes，标记examTypeList的条目需要填")
    private List<String> examTypeCodes;

    @ApiModelProperty("产品规格，选课池")
    private List<ProductSpecReqDto> productSpecs;

    public Long getProtocolRuleId() {
        return protocolRuleId;
    }

    public Long getAmount() {
        return amount;
    }

    public List<String> getProductCodes() {
        return productCodes;
    }

    public List<String> getExamTypeCodes() {
        return examTypeCodes;
    }

    public List<ProductSpecReqDto> getProductSpecs() {
        return productSpecs;
    }

    public void setProtocolRuleId(final Long protocolRuleId) {
        this.protocolRuleId = protocolRuleId;
    }

    public void setAmount(final Long amount) {
        this.amount = amount;
    }

    public void setProductCodes(final List<String> productCodes) {
        this.productCodes = productCodes;
    }

    public void setExamTypeCodes(final List<String> examTypeCodes) {
        this.examTypeCodes = examTypeCodes;
    }

    public void setProductSpecs(final List<ProductSpecReqDto> productSpecs) {
        this.productSpecs = productSpecs;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ProductProtocolRuleAddReqDto)) return false;
        final ProductProtocolRuleAddReqDto other = (ProductProtocolRuleAddReqDto) o;
        // The reverse canEqual check lets a subclass that overrides canEqual decline equality with
        // this type, which keeps equals symmetric.
        if (!other.canEqual((Object) this)) return false;
        final Object this$protocolRuleId = this.getProtocolRuleId();
        final Object other$protocolRuleId = other.getProtocolRuleId();
        if (this$protocolRuleId == null ? other$protocolRuleId != null : !this$protocolRuleId.equals(other$protocolRuleId))
            return false;
        final Object this$amount = this.getAmount();
        final Object other$amount = other.getAmount();
        if (this$amount == null ? other$amount != null : !this$amount.equals(other$amount)) return false;
        // Lists compare through List.equals: same size and equal elements in the same order, so
        // [A, B] and [B, A] differ, and a null list never equals an empty one.
        final Object this$productCodes = this.getProductCodes();
        final Object other$productCodes = other.getProductCodes();
        if (this$productCodes == null ? other$productCodes != null : !this$productCodes.equals(other$productCodes))
            return false;
        final Object this$examTypeCodes = this.getExamTypeCodes();
        final Object other$examTypeCodes = other.getExamTypeCodes();
        if (this$examTypeCodes == null ? other$examTypeCodes != null : !this$examTypeCodes.equals(other$examTypeCodes))
            return false;
        final Object this$productSpecs = this.getProductSpecs();
        final Object other$productSpecs = other.getProductSpecs();
        if (this$productSpecs == null ? other$productSpecs != null : !this$productSpecs.equals(other$productSpecs))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ProductProtocolRuleAddReqDto;
    }

    @Override
    public int hashCode() {
        // Uses the 59 multiplier with 43 for null, matching the fields equals compares. With every
        // field null the result goes 1, 102, 6061 and so on. Since List.hashCode also depends on
        // order, reordered lists give different hashes, in line with equals.
        final int PRIME = 59;
        int result = 1;
        final Object $protocolRuleId = this.getProtocolRuleId();
        result = result * PRIME + ($protocolRuleId == null ? 43 : $protocolRuleId.hashCode());
        final Object $amount = this.getAmount();
        result = result * PRIME + ($amount == null ? 43 : $amount.hashCode());
        final Object $productCodes = this.getProductCodes();
        result = result * PRIME + ($productCodes == null ? 43 : $productCodes.hashCode());
        final Object $examTypeCodes = this.getExamTypeCodes();
        result = result * PRIME + ($examTypeCodes == null ? 43 : $examTypeCodes.hashCode());
        final Object $productSpecs = this.getProductSpecs();
        result = result * PRIME + ($productSpecs == null ? 43 : $productSpecs.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Lists are printed through their own toString, so every element appears in the output.
        return "ProductProtocolRuleAddReqDto(protocolRuleId=" + this.getProtocolRuleId() + ", amount=" + this.getAmount() + ", productCodes=" + this.getProductCodes() + ", examTypeCodes=" + this.getExamTypeCodes() + ", productSpecs=" + this.getProductSpecs() + ")";
    }
}
