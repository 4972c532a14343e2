/*
 * Maps a product's protocol rules. Rules are written in batches, read by a query object or by
 * product id, and deleted per product, optionally narrowed to certain data types.
 */
package cn.mirevo.trade.dal.product.mapper;

import cn.mirevo.trade.dal.product.dto.ProductProtocolRuleQuery;
import cn.mirevo.trade.dal.product.entity.ProductProtocolRule;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface ProductProtocolRuleMapper extends Mapper<ProductProtocolRule> {

    void insertBatch(@Param("records") List<ProductProtocolRule> productProtocolRules);

    List<ProductProtocolRule> selectByQuery(ProductProtocolRuleQuery query);

    /**
     * dataTypes limits the delete to rules of those types within the one product.
     */
    void deleteByProductId(@Param("corpId") String corpId,
                           @Param("productId") Long productId,
                           @Param("dataTypes") Collection<String> dataTypes);

    /**
     * Unlike the other lookups in this mapper, it takes no corpId, so it matches on productId
     * alone.
     */
    List<ProductProtocolRule> selectRulesByProductId(@Param("productId") Long productId);

    List<ProductProtocolRule> selectAmountRulesByProductIds(@Param("productIds") Collection productIds);
}
