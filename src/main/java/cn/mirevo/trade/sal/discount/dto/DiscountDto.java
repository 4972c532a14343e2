/*
 * Carries an order discount request made of three nullable fields, and is published as a Swagger
 * model; Lombok's @Data generates the getters, setters, equals, hashCode and toString.
 */
package cn.mirevo.trade.sal.discount.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@ApiModel(value = "订单优惠请求")
@Data
public class DiscountDto {
    private Long orderDiscountId;
    /**
     * 优惠编号
     */
    @ApiModelProperty(value = "优惠编号")
    private String discountNo;

    @ApiModelProperty(value = "定金优惠购买记录id")
    private Long orderForDiscountId;

    /**
     * Declared explicitly because adding the three-argument constructor removes Java's implicit
     * no-argument one.
     */
    public DiscountDto() {
    }

    public DiscountDto(Long orderDiscountId, String discountNo, Long orderForDiscountId) {
        this.orderDiscountId = orderDiscountId;
        this.discountNo = discountNo;
        this.orderForDiscountId = orderForDiscountId;
    }
}
