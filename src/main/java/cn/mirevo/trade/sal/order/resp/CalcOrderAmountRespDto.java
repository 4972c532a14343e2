/*
 * Result of an order-amount calculation, with Long amount fields that start at 0 so unset ones
 * read as zero rather than null, plus the down-payment rule and a per-discount breakdown.
 */
package cn.mirevo.trade.sal.order.resp;

import cn.mirevo.trade.sal.product.resp.DownPayRuleDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.util.List;

@Data
@ApiModel("计算订单金额响应")
public class CalcOrderAmountRespDto {

    @ApiModelProperty("学费合计")
    private Long totalAmount = 0L;

    @ApiModelProperty("优惠金额")
    private Long discountAmount = 0L;

    @ApiModelProperty("提前已付的定金金额")
    private Long paidFrontAmount = 0L;

    @ApiModelProperty("结转金额")
    private Long carriedAmount = 0L;

    @ApiModelProperty("已收金额")
    private Long paidAmount = 0L;

    @ApiModelProperty("应收金额")
    private Long shouldPayAmount = 0L;

    @ApiModelProperty("待付金额")
    private Long waitPayAmount = 0L;

    @ApiModelProperty("待退金额")
    private Long waitRefundAmount = 0L;

    @ApiModelProperty("先交后补协议规则")
    private DownPayRuleDto downPayRuleDto;

    /**
     * No default, so this stays null rather than empty until set.
     */
    @ApiModelProperty("优惠金额明细")
    private List<DiscountAmountRespDto> discountAmountRespDtos;

    /**
     * Unlike the amount fields above, stayFee has no default and is null until set.
     */
    @ApiModelProperty("住宿费")
    private Long stayFee;
}
