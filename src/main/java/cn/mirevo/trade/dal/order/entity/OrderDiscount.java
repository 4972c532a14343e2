/*
 * Maps order_discount rows, each linking an order to a discountId and an orderForDiscountId with
 * the amount taken off.
 */
package cn.mirevo.trade.dal.order.entity;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "order_discount")
public class OrderDiscount {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "corp_id")
    private String corpId;

    @Column(name = "order_id")
    private Long orderId;

    @Column(name = "discount_id")
    private Long discountId;

    @Column(name = "order_for_discount_id")
    private Long orderForDiscountId;

    /**
     * A Long holds whole numbers only, so a fractional amount must be scaled to an integer before
     * it is stored.
     */
    @Column(name = "discount_amount")
    private Long discountAmount;
}
