/*
 * Response item for one rule of a pay-first agreement, giving the rule id, its action and the
 * amount paid first, with accessors and an all-fields constructor.
 */
package cn.mirevo.trade.sal.product.resp;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
@ApiModel("先交后补协议规则")
public class DownPayRuleDto {

    @ApiModelProperty("协议规则id")
    private Long protocolRuleId;

    @ApiModelProperty("动作")
    private String action;

    @ApiModelProperty("先交金额")
    private Long amount;
}
