/*
 * MyBatis mapper for discount apply-scope rows. Beyond generic CRUD, each custom method saves,
 * reads or deletes the scopes of one or more discounts within one corpId.
 */
package cn.mirevo.trade.dal.discount.mapper;

import cn.mirevo.trade.dal.discount.entity.DiscountApplyScope;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface DiscountApplyScopeMapper extends Mapper<DiscountApplyScope> {

    /**
     * Binds the collection as applyScopes for the statement to iterate. Nothing is returned, so
     * callers get no count of inserted rows.
     */
    void batchAddSave(@Param("applyScopes") Collection<DiscountApplyScope> applyScopeList);

    List<DiscountApplyScope> selectByCorpIdAndDiscountId(@Param("corpId") String corpId,
                                                         @Param("discountId") Long discountId);

    void delByCorpIdAndDiscountId(@Param("corpId") String corpId, @Param("discountId") Long discountId);

    /**
     * 根据企业id和优惠规则id批量获取
     * @param corpId
     * @param discountIds
     * @return
     */
    List<DiscountApplyScope> selectByCorpIdAndDiscountIds(@Param("corpId") String corpId, @Param("discountIds") Collection<Long> discountIds);
}
