/*
 * Maps the product_type table for the generic mapper, with Lombok supplying accessors.
 * ProductTypeMapper works on these rows, and its name and code checks are scoped by corpId.
 */
package cn.mirevo.trade.dal.common.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "product_type")
public class ProductType {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "is_system")
    private Integer isSystem;

    @Column(name = "product_type_name")
    private String productTypeName;

    @Column(name = "remark")
    private String remark;

    @Column(name = "status")
    private Integer status;

    /**
     * Lookups in ProductTypeMapper, such as the code-to-name maps and isProductTypeCodeExist, take
     * this code with corpId rather than the numeric id.
     */
    @Column(name = "product_type_code")
    private String productTypeCode;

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
