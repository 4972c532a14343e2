/*
 * Maps product_protocol_rule, which stores the value that one protocol rule takes for one product,
 * scoped to a biz and corp. Lombok @Data generates the accessors, and the database assigns the
 * identity id on insert.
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
@Table(name = "product_protocol_rule")
public class ProductProtocolRule {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "product_id")
    private Long productId;

    @Column(name = "protocol_rule_id")
    private Long protocolRuleId;

    @Column(name = "data_type")
    private String dataType;

    /**
     * Held as text whatever dataType says, so a numeric or amount value must be parsed by the
     * reader.
     */
    @Column(name = "data_value")
    private String dataValue;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "corp_id")
    private String corpId;

    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;
}
