/*
 * Holds an order number, a pass flag and a protocol rule id for judging a score.
 */
package cn.mirevo.trade.sal.order.req;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import org.springframework.util.Assert;

@Data
@ApiModel(value = "成绩判定协议规则请求")
public class ScoreJudgeRuleReqDto {
    /**
     * 订单编号
     */
    @ApiModelProperty(value = "订单编号")
    private String orderNo;
    /**
     * 是否通过
     */
    @ApiModelProperty(value = "是否通过")
    private Boolean examPass;
    private Long protocolRuleId;

    /**
     * Spring Assert throws IllegalArgumentException. orderNo needs non-whitespace text, and
     * examPass may be false but not null; protocolRuleId is not checked.
     */
    public void validateParam() {
        Assert.hasText(orderNo, "订单编号必传");
        Assert.notNull(examPass, "成绩必传");
    }
}
