/*
 * Lombok generates the accessors for this row of discount_condition_student. The row ties a
 * student name and mobile to a discount through discountId. bizId and corpId scope it, and the
 * remaining columns record who created and last updated it.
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
@Table(name = "discount_condition_student")
public class DiscountConditionStudent {

    /**
     * The id is a database identity value, so the database assigns it on insert rather than the
     * caller.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "corp_id")
    private String corpId;

    @Column(name = "discount_id")
    private Long discountId;

    @Column(name = "student_name")
    private String studentName;

    @Column(name = "mobile")
    private String mobile;

    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_by")
    private Long updateBy;

    @Column(name = "update_time")
    private Date updateTime;
}
