/*
 * Edit request for a product: it reuses every field of the add request and adds the code of the
 * product being edited, and equals and toString cover the inherited fields too.
 */
package cn.mirevo.trade.sal.product.req;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@ApiModel("产品编辑请求")
public class ProductModReqDto extends ProductAddReqDto {

    @ApiModelProperty(value = "产品编号")
    private String productCode;

}
