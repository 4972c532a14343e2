/*
 * Maps the link rows between a product and its subject units.
 * selectSubjectUnitIdsByCorpIdAndProductId reads the unit ids already linked to one product.
 * delByCorpIdAndProductIdAndSubjectUnitIds removes chosen ones and batchInsert adds new ones, so a
 * caller can compare old and new id sets and apply only the difference. The count, id and usage
 * queries look across products.
 */
package cn.mirevo.trade.dal.product.mapper;

import cn.mirevo.trade.dal.product.entity.ProductSubjectUnit;

import java.util.Collection;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 商品关联课程单元映射
 * <p/>
 */
public interface ProductSubjectUnitMapper extends Mapper<ProductSubjectUnit> {

    /**
     * A Set is returned, so any duplicate unit ids in the result collapse into one entry.
     */
    Set<Long> selectSubjectUnitIdsByCorpIdAndProductId(@Param("corpId") String corpId,
                                                       @Param("productId") Long productId);

    /**
     * The delete is restricted to the given unit ids under one product. Links to other units stay
     * in place.
     */
    void delByCorpIdAndProductIdAndSubjectUnitIds(@Param("corpId") String corpId,
                                                  @Param("productId") Long productId,
                                                  @Param("subjectUnitIds") Collection<Long> subjectUnitIds);

    /**
     * Each element must already carry its corp, product and unit ids, because this call takes no
     * separate arguments for them.
     */
    void batchInsert(@Param("productSubjectUnits") Collection<ProductSubjectUnit> productSubjectUnits);

    /**
     *  productId查询学习单元数量
     * @param corpId
     * @param productIds
     * @return
     */
    Integer queryUnitCountByProductIds(@Param("corpId") String corpId,
                                       @Param("productIds") Collection<Long> productIds);

    /**
     * productId查询学习单元
     * @param corpId
     * @param productIds
     * @return
     */
    Set<Long> queryUnitIdByProductIds(@Param("corpId") String corpId,
                                      @Param("productIds") Collection<Long> productIds);

    /**
     * 查询单元是否被商品关联
     * @param corpId
     * @param subjectUnitId
     * @return 存在 true; 不存在 false
     */
    Boolean isSubjectUnitUsedByProduct(@Param("corpId") String corpId,
                                       @Param("subjectUnitId") Long subjectUnitId);
}
