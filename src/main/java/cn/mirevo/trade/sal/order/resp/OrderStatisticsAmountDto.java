/*
 * Holds five order-level money totals as Long values (order total, paid, outstanding, discount and
 * price-difference refunds), with Lombok-generated accessors and Swagger labels.
 */
package cn.mirevo.trade.sal.order.resp;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class OrderStatisticsAmountDto {

    @ApiModelProperty("订单总金额")
    private Long totalAmount;

    @ApiModelProperty("支付金额")
    private Long paidAmount;

    @ApiModelProperty("待收金额")
    private Long remainAmount;

    @ApiModelProperty("优惠金额")
    private Long discountAmount;

    @ApiModelProperty("退差价总额")
    private Long priceSpreadAmount;

}
