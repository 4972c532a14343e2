/*
 * Maps product spec rows. It adds a batch insert and a corp-scoped fetch by id to the base CRUD.
 */
package cn.mirevo.trade.dal.product.mapper;

import cn.mirevo.trade.dal.product.entity.ProductSpec;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 商品规格映射
 *
 */
public interface ProductSpecMapper extends Mapper<ProductSpec> {

    void batchAddSave(List<ProductSpec> productSpecList);

    List<ProductSpec> selectByIds(@Param("corpId") String corpId,
                                  @Param("ids") Collection<Long> productIds);
}
