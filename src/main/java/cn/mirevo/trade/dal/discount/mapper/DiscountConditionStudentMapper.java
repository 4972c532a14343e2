/*
 * MyBatis mapper for the student-condition rows of discounts, adding corpId-scoped reads and
 * deletes to generic CRUD. Each read or delete works on one discount ID or a batch of them.
 */
package cn.mirevo.trade.dal.discount.mapper;

import cn.mirevo.trade.dal.discount.entity.DiscountConditionStudent;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface DiscountConditionStudentMapper extends Mapper<DiscountConditionStudent> {

    /**
     * Returns one row rather than a list, so each discount is treated as having at most one
     * student condition. MyBatis raises an error if the statement yields several rows.
     */
    DiscountConditionStudent selectByCorpIdAndDiscountId(@Param("corpId") String corpId, @Param("discountId") Long discountId);

    /**
     * 根据优惠规则批量查询
     *
     * @param corpId
     * @param discountIds
     * @return
     */
    List<DiscountConditionStudent> selectByDiscountIds(@Param("corpId")String corpId, @Param("discountIds") Collection<Long> discountIds);

    void delByCorpIdAndDiscountId(@Param("corpId") String corpId, @Param("discountId") Long discountId);

    void delByCorpIdAndDiscountIds(@Param("corpId") String corpId, @Param("discountIds") Collection<Long> discountIds);
}
