/*
 * Names a product to delete by its code; validate rejects a null, empty or whitespace-only code
 * with IllegalArgumentException.
 */
package cn.mirevo.trade.sal.product.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class ProductDelReqDto {

    private String productCode;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(productCode), "产品编号不能为空");
    }
}
