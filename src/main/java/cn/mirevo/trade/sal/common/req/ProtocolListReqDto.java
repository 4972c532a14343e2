/*
 * Request carrying the product type code used to filter protocol listings.
 */
package cn.mirevo.trade.sal.common.req;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@Data
public class ProtocolListReqDto {
    /**
     * 产品类型编码
     */
    @ApiModelProperty("产品类型编码")
    private String productTypeCode;
}
