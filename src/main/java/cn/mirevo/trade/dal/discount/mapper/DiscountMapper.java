/*
 * MyBatis mapper for discount rules, built on tk.mybatis generic CRUD. Most statements are scoped
 * by corpId and pick discounts by numeric ID, by discount number or by pids. The list queries take
 * a DiscountQueryCondition, whose properties the statement reads directly. Each such list query
 * has a matching count query over the same condition.
 */
package cn.mirevo.trade.dal.discount.mapper;

import cn.mirevo.trade.dal.annotations.MapF2F;
import cn.mirevo.trade.dal.discount.dto.DiscountQueryCondition;
import cn.mirevo.trade.dal.discount.entity.Discount;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface DiscountMapper extends Mapper<Discount> {

    /**
     * corpId and spNo are both String, so the compiler cannot catch the two being swapped at a
     * call site.
     */
    void updateApproveStatus(@Param("spStatus") Integer spStatus,
                             @Param("corpId") String corpId,
                             @Param("spNo") String spNo);

    Discount selectByDiscountNo(@Param("corpId") String corpId, @Param("discountNo") String discountNo);


    List<Discount> selectListByQueryCondition(DiscountQueryCondition condition);

    Integer selectCountByQueryCondition(DiscountQueryCondition condition);

    List<Discount> selectByCorpIdAndMaxId(@Param("corpId") String corpId,
                                          @Param("maxId") Long maxId);

    /**
     * Unlike most methods here, this takes no corpId, so only the ids choose which rows are
     * updated.
     */
    void updateStatusByIds(@Param("ids") Collection<Long> ids, @Param("status") Integer status);

    List<Discount> selectByCorpIdAndDiscountNos(@Param("corpId") String corpId,
                                                @Param("discountNos") Collection<String> discountNoList);

    List<Discount> selectForAddOrderListByQueryCondition(DiscountQueryCondition condition);

    Integer selectForAddOrderListCountByQueryCondition(DiscountQueryCondition condition);

    /**
     * Takes discount IDs, while plusSaleCountByDiscountNos takes discount numbers; neither returns
     * a count.
     */
    void plusOneSaleCount(@Param("corpId") String corpId,
                          @Param("discountIds") Collection<Long> discountIds);

    Set<Long> selectIdsByParams(@Param("corpId")String corpId,
                                @Param("bizUnitCode") String bizUnitCode,
                                @Param("discountName")String discountName);

    /**
     * Like updateStatusByIds, this selects by ids alone, with no corpId.
     */
    List<Discount> selectByIds(@Param("ids")Collection<Long> ids);

    void plusSaleCountByDiscountNos(@Param("corpId") String corpId,
                                    @Param("discountNos")Collection<String> discountNos);

    Set<Long> selectIdsByCorpIdAndName(@Param("corpId") String corpId,
                                       @Param("discountName") String discountName);

    List<Discount> selectByCorpIdAndPids(@Param("corpId") String corpId,
                                         @Param("pids") Collection<Long> pids);

    void delByCorpIdAndDiscountIds(@Param("corpId") String corpId, @Param("discountIds") Collection<Long> discountIds);

    /**
     * The Java parameter bizId is bound under the name corpId, and corpId is the name the
     * statement sees.
     */
    @MapF2F
    Map<String, Long> selectDiscountIdByDiscountNos(@Param("corpId") String bizId, @Param("discountNos") Collection<String> discountNos);
}
