/*
 * Wraps a single contract link returned to the caller.
 */
package cn.mirevo.trade.sal.order.resp;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class OrderContractUrlRespDto {

    @ApiModelProperty(value = "合同链接")
    private String url;
}
