/*
 * Request body for adding a product type: it carries a name, a one-letter code and a remark, and
 * validateParams checks the name and code before use.
 */
package cn.mirevo.trade.sal.common.req;

import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;

@Data
public class ProductTypeAddReqDto {
    /**
     * 产品类型名称
     */
    private String productTypeName;
    /**
     * 产品类型编码
     */
    private String productTypeCode;
    /**
     * 备注
     */
    private String remark;

    /**
     * 参数校验
     */
    public void validateParams() {
        // Checks run in order and stop at the first failure; the blank check on the code comes
        // before length() and charAt(0), so a null code fails there. The code must be exactly one
        // uppercase letter: "A" passes, while "AB" or "a" fail.
        Preconditions.checkArgument(StringUtils.isNotBlank(productTypeName), "产品类型名称");
        Preconditions.checkArgument(StringUtils.isNotBlank(productTypeCode), "产品类型编码不能为空");
        Preconditions.checkArgument(productTypeCode.length() == 1, "产品类型编码长度过长");
        Preconditions.checkArgument(Character.isUpperCase(productTypeCode.charAt(0)), "产品类型编码需为大写字母");
    }
}
