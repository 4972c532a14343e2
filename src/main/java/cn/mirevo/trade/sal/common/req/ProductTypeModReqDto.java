/*
 * Edit request for a product type: the id picks the record, the name must be non-blank, and the
 * remark may be left empty.
 */
package cn.mirevo.trade.sal.common.req;

import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;

@Data
public class ProductTypeModReqDto {

    private Long id;
    /**
     * 产品类型名称
     */
    private String productTypeName;
    /**
     * 备注
     */
    private String remark;

    /**
     * 参数校验
     */
    public void validateParams() {
        Preconditions.checkArgument(id != null, "id不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(productTypeName), "产品类型名称不能为空");
    }
}
