/*
 * Maps the rows that link a product to position ids. insertBatch writes many links in one call.
 * selectPositionIdsByProductId and deleteBatch work on one product's links, so a caller can read
 * the current ids and remove only those that are no longer wanted.
 */
package cn.mirevo.trade.dal.product.mapper;

import cn.mirevo.trade.dal.product.entity.ProductPosition;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface ProductPositionMapper extends Mapper<ProductPosition> {

    void insertBatch(@Param("records") Collection<ProductPosition> records);

    void deleteBatch(@Param("corpId") String corpId,
                     @Param("productId") Long productId,
                     @Param("positionIds") Collection<Long> positionIds);

    List<Long> selectPositionIdsByProductId(@Param("corpId") String corpId,
                                            @Param("productId") Long productId);
}
