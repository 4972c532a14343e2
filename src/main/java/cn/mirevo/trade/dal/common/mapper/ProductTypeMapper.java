/*
 * Adds product-type statements to the generic ProductType CRUD. Condition queries share
 * ProductTypeQueryCondition; a seeding insert sets up a new bizId and corpId; existence checks and
 * code-name maps are scoped by corpId.
 */
package cn.mirevo.trade.dal.common.mapper;

import cn.mirevo.trade.dal.annotations.MapF2F;
import cn.mirevo.trade.dal.common.dto.ProductTypeQueryCondition;
import cn.mirevo.trade.dal.common.dto.SimpleProductTypeDto;
import cn.mirevo.trade.dal.common.entity.ProductType;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface ProductTypeMapper extends Mapper<ProductType> {

    /**
     * Takes the same condition object as selectListByQueryCondition and
     * selectSimpleInfoByQueryCondition, so a count and its rows come from one filter.
     */
    Integer getCountByQueryCondition(ProductTypeQueryCondition queryCondition);

    void initProductType(@Param("bizId") Long bizId, @Param("corpId") String corpId);

    /**
     * Returns a Boolean wrapper, so a null result has to be handled before unboxing.
     * isProductTypeNameExist below behaves the same.
     */
    Boolean isProductTypeCodeExist(@Param("corpId") String corpId, @Param("productTypeCode") String productTypeCode);

    Boolean isProductTypeNameExist(@Param("corpId") String corpId, @Param("productTypeName") String productTypeName);

    @MapF2F
    Map<String, String> queryCodeAndName(@Param("corpId") String corpId, @Param("productTypeCodes") Collection<String> productTypeCodes);

    @MapF2F
    Map<String, String> queryCodeAndNameByCorpId(@Param("corpId") String corpId);

    /**
     * Takes corpId as well as the id, unlike the inherited selectByPrimaryKey.
     */
    ProductType selectByCorpIdAndId(@Param("corpId") String corpId, @Param("id") Long id);

    List<ProductType> selectByCorpIdNameAndStatus(@Param("corpId") String corpId, @Param("productTypeName") String productTypeName);

    List<ProductType> selectListByQueryCondition(ProductTypeQueryCondition queryCondition);

    /**
     * Returns SimpleProductTypeDto rows instead of entities for the same condition.
     */
    List<SimpleProductTypeDto> selectSimpleInfoByQueryCondition(ProductTypeQueryCondition queryCondition);
}
