/*
 * Maps product_spec, a row of teaching-load figures keyed by business-unit, exam-type and
 * product-type codes rather than by a product id. Lombok @Data generates the accessors, and the
 * database assigns the id.
 */
package cn.mirevo.trade.dal.product.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "product_spec")
public class ProductSpec {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "biz_unit_code")
    private String bizUnitCode;

    @Column(name = "exam_type_code")
    private String examTypeCode;

    @Column(name = "product_type_code")
    private String productTypeCode;

    /**
     * The Float type allows fractional values, for example 1.5 hours. Like every boxed field here,
     * it reads as null when the column is null.
     */
    @Column(name = "class_hour")
    private Float classHour;

    @Column(name = "days")
    private Float days;

    @Column(name = "nights")
    private Float nights;

    @Column(name = "is_stay")
    private Integer isStay;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "corp_id")
    private String corpId;

    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;
}
