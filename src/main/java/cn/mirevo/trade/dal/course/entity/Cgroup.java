/*
 * Maps the cgroup table, which holds a frontMoney amount, a full-payment flag and a maxSaleCount
 * per row, plus bizId, corpId and audit columns.
 */
package cn.mirevo.trade.dal.course.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "cgroup")
public class Cgroup {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Held as a Long column. The class attaches no unit to it.
     */
    @Column(name = "front_money")
    private Long frontMoney;

    /**
     * An Integer flag rather than a boolean, so null, zero and other values are all possible.
     */
    @Column(name = "is_full_pay_required")
    private Integer isFullPayRequired;

    @Column(name = "max_sale_count")
    private Integer maxSaleCount;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "corp_id")
    private String corpId;

    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_by")
    private Long updateBy;

    @Column(name = "update_time")
    private Date updateTime;
}
