/*
 * Declares the MyBatis mapper for product rows. The tk.mybatis Mapper base supplies the generic
 * single-table operations, and the methods added here run SQL statements that are bound by method
 * name. Each @Param value is the name the SQL uses for that argument, so renaming one side alone
 * breaks the binding at run time. Nearly every lookup and update here also takes a corpId, which
 * scopes it to one organization's rows.
 */
package cn.mirevo.trade.dal.product.mapper;

import cn.mirevo.trade.dal.annotations.MapF2F;
import cn.mirevo.trade.dal.product.dto.ProductQuery;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.entity.ProductSpec;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface ProductMapper extends Mapper<Product> {

    List<Product> selectListByQuery(ProductQuery productQuery);

    List<Product> selectListByStudentIdAndPeriod(@Param("createTime") Date createTime,
                                                 @Param("studentId") Long studentId,
                                                 @Param("period") Integer period);

    int selectCountByQuery(ProductQuery productQuery);

    /**
     * Returns a single Product, so the SQL must match at most one row for a given corpId and
     * productCode. If it matches more, MyBatis throws TooManyResultsException instead of picking
     * one.
     */
    Product queryByCorpAndCode(@Param("corpId") String corpId,
                               @Param("productCode") String productCode);

    /**
     * This is the corp-scoped lookup by id and is separate from the base mapper's primary-key
     * select. A matching id under another corpId yields null.
     */
    Product selectById(@Param("corpId") String corpId, @Param("id") Long id);

    /**
     * Returns a Map keyed by product code with the id as its value, rather than a list of rows.
     * The MapF2F annotation marks this result shape.
     */
    @MapF2F
    Map<String, Long> queryCodeAndId(@Param("corpId") String corpId,
                                     @Param("codes") Collection<String> codes);

    /**
     * The Java argument is productCodes, but the SQL sees it as "codes". Any edit to the statement
     * must keep that name.
     */
    List<Product> selectListByCode(@Param("corpId") String corpId,
                                   @Param("codes") Collection<String> productCodes);

    /**
     * The Java argument is productIds, but the SQL sees it as "ids".
     */
    List<Product> selectByIds(@Param("corpId") String corpId,
                              @Param("ids") Collection<Long> productIds);

    /**
     * The entity is the only parameter, so the SQL reads the id and unit fields it needs from its
     * properties.
     */
    void updateSubjectUnitId(Product prd);

    /**
     * 批量更新商品状态
     * @param corpId
     * @param userId
     * @param productCodes
     * @param status
     */
    void batchUpdateStatus(@Param("corpId") String corpId,
                           @Param("userId") Long userId,
                           @Param("productCodes") Collection<String> productCodes,
                           @Param("status") Integer status);

    void updateStatus(Product paramProduct);

    /**
     * productId查询学习单元
     * @param corpId 机构编号
     * @param productIds 商品编号
     * @return 学习单元
     */
    Set<Long> queryUnitIdByProductIds(@Param("corpId") String corpId,
                                      @Param("productIds") Collection<Long> productIds);

    /**
     * The return type is a boxed Boolean, and MyBatis returns null when the statement yields no
     * row, so unboxing it needs a null check. ProductSubjectUnitMapper declares the same
     * signature.
     */
    Boolean isSubjectUnitUsedByProduct(@Param("corpId") String corpId,
                               @Param("subjectUnitId") Long subjectUnitId);

    /**
     *  productId查询学习单元数量
     * @param corpId
     * @param productIds
     * @return
     */
    Integer queryUnitCountByProductIds(@Param("corpId") String corpId,
                                    @Param("productIds") Collection<Long> productIds);

    /**
     * 根据商品id 查询商品对应的商品类型的编码，去除空（一个商品对应一个类型，去除空）
     * @param corpId
     * @param productIds
     * @return
     */
    Set<String> selectProductTypeCodesByIds(@Param("corpId")String corpId, @Param("productIds")Collection<Long> productIds);

    /**
     * 根据商品的课程id、年华级id、类型id获取售卖课程id
     * @param corpId
     * @param productTypeCode
     * @param specs
     * @return
     */
    Set<Long> queryIdsForSupplyByProductSpecs(@Param("corpId")String corpId, @Param("productTypeCode")String productTypeCode, @Param("specs")Collection<ProductSpec> specs);

    /**
     * 通过审批编号查询商品信息。
     * @param approveNo 审批编号
     * @return 商品信息
     */
    Product selectByCorpIdAndSpNo(@Param("corpId") String corpId,
                                  @Param("approveNo") String approveNo);

    /**
     * Returns void, so the caller cannot learn from this call how many rows matched corpId and
     * productCode.
     */
    void del(@Param("corpId") String corpId,
             @Param("productCode")String productCode,
             @Param("userId")Long userId);
}
