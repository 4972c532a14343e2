/*
 * Maps order_course: one product and course line of an order, keyed by orderId. It holds position,
 * business unit code, course end date, tuition and extra fees, carry status, and biz and corp
 * scope, with no audit columns.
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
@Table(name = "order_course")
public class OrderCourse {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "corp_id")
    private String corpId;

    /**
     * A numeric Order id, unlike OrderContractSms, which links by orderNo.
     */
    @Column(name = "order_id")
    private Long orderId;

    @Column(name = "product_id")
    private Long productId;

    @Column(name = "course_id")
    private Long courseId;

    @Column(name = "position_id")
    private Long positionId;

    @Column(name = "biz_unit_code")
    private String bizUnitCode;

    @Column(name = "course_end_date")
    private Date courseEndDate;

    /**
     * tuitionFee and extraFee are separate Long columns, and no total is stored here.
     */
    @Column(name = "tuition_fee")
    private Long tuitionFee;

    @Column(name = "extra_fee")
    private Long extraFee;

    @Column(name = "carry_status")
    private Integer carryStatus;
}
