/*
 * Holds a discount id paired with its discount amount, both as Longs.
 */
package cn.mirevo.trade.sal.discount.dto.resp;

import lombok.Data;

@Data
public class DiscountIdAndAmountDto {

    /**
     * 优惠id
     */
    private Long discountId;

    /**
     * 优惠金额
     */
    private Long discountAmount;

}
