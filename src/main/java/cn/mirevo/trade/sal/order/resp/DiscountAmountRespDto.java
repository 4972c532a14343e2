/*
 * One discount's share of an order amount, with its discount id and position in the order.
 */
package cn.mirevo.trade.sal.order.resp;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@Data
@ApiModel("优惠金额响应")
public class DiscountAmountRespDto {
    @ApiModelProperty("学费合计")
    private Long discountId;

    @ApiModelProperty("优惠金额")
    private Long discountAmount = 0L;

    /**
     * Defaults to 0, so an unset record id reads as 0 rather than null.
     */
    @ApiModelProperty("定金优惠购买记录，已付传id，未付")
    private Long orderForDiscountId = 0L;

    @ApiModelProperty("优惠顺序")
    private Integer sort = 0;
}
