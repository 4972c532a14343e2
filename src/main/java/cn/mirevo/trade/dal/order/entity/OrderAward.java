/*
 * Maps order_award: pairs awardOrderNo with fromOrderNo, both order-number strings rather than
 * numeric ids, with an isNeedPay flag, an spNo string, biz and corp scope and audit columns.
 */
package cn.mirevo.trade.dal.order.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "order_award")
public class OrderAward {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "corp_id")
    private String corpId;

    @Column(name = "award_order_no")
    private String awardOrderNo;

    @Column(name = "from_order_no")
    private String fromOrderNo;

    /**
     * An Integer flag, so it can be null as well as set.
     */
    @Column(name = "is_need_pay")
    private Integer isNeedPay;

    @Column(name = "sp_no")
    private String spNo;

    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_by")
    private Long updateBy;

    @Column(name = "update_time")
    private Date updateTime;
}
