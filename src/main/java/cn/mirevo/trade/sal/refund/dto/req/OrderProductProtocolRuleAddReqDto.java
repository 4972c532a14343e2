/*
 * Ties an agreement rule id to one amount, which per its field note serves as either a top-up or a
 * refund amount.
 */
package cn.mirevo.trade.sal.refund.dto.req;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@Data
public class OrderProductProtocolRuleAddReqDto {

    @ApiModelProperty("协议规则id")
    private Long protocolRuleId;

    @ApiModelProperty("金额，补款，退款")
    private Long amount;
}
