/*
 * Maps the discount_apply_scope table. Each row ties a discountId to one business record, named by
 * businessType and businessDataId, within a bizId and corpId.
 */
package cn.mirevo.trade.dal.discount.entity;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "discount_apply_scope")
public class DiscountApplyScope {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "corp_id")
    private String corpId;

    @Column(name = "discount_id")
    private Long discountId;

    /**
     * businessType and businessDataId are read as a pair. The same id can point at different
     * records depending on the type.
     */
    @Column(name = "business_type")
    private Integer businessType;

    @Column(name = "business_data_id")
    private Long businessDataId;
}
