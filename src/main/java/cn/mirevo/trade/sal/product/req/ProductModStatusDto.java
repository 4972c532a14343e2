/*
 * Request to change one product's status, with the product picked by code; no validation is
 * applied here.
 */
package cn.mirevo.trade.sal.product.req;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@Data
@ApiModel("产品上下线请求")
public class ProductModStatusDto {

    @ApiModelProperty("产品编号")
    private String productCode;

    @ApiModelProperty("状态")
    private Integer status;
}
