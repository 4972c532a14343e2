/*
 * MyBatis mapper linking discount rules to the users they are shared with. It reads the links both
 * ways: discount IDs for one user, and user IDs or whole share records for discounts.
 */
package cn.mirevo.trade.dal.discount.mapper;

import cn.mirevo.trade.dal.discount.entity.DiscountShare;
import cn.mirevo.trade.dal.discount.entity.DiscountShareCriteria;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface DiscountShareMapper extends Mapper<DiscountShare> {
    int deleteByFilter(DiscountShareCriteria filter);

    /**
     * Binds the collection under the name list for the statement to iterate.
     */
    void batchInsert(@Param("list") Collection<DiscountShare> discountShareList);

    /**
     * Takes only a discountId, with no corpId or user to narrow the delete.
     */
    void deleteByDiscountId(@Param("discountId") Long discountId);

    /**
     * 根据分享人ID获取分享的所有优惠规则ID
     *
     * @param shareUserId
     * @return
     */
    List<Long> queryDiscountIdsByShareUserId(@Param("userId") Long shareUserId);


    /**
     * 获取优惠规则分享的所有人id
     *
     * @param discountId
     * @return
     */
    List<Long> queryUserIdsByDiscountId(@Param("discountId") Long discountId);

    /**
     * 根据优惠规则ID批量获取分享记录
     *
     * @param discountIds
     * @return
     */
    List<DiscountShare> queryUserIdsByDiscountIds(@Param("discountIds") Collection<Long> discountIds);
}
