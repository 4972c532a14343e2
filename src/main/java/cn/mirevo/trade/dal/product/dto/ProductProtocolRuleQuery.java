/*
 * Plain filter object for product protocol-rule lookups, with getters and setters generated by
 * Lombok @Data.
 */
package cn.mirevo.trade.dal.product.dto;

import java.util.List;

import lombok.Data;

@Data
public class ProductProtocolRuleQuery {
    private Long productId;

    private List<Long> protocolRuleIds;

    private String dataType;

    private Long protocolRuleId;

    private String corpId;
}
