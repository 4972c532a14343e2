/*
 * Maps a discount_share row that links a discount to a user id, recording only a creation time.
 */
package cn.mirevo.trade.dal.discount.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "discount_share")
public class DiscountShare {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "discount_id")
    private Long discountId;

    /**
     * A plain Long user id; this table has no biz or corp scope column.
     */
    @Column(name = "user_id")
    private Long userId;

    @Column(name = "create_time")
    private Date createTime;
}
