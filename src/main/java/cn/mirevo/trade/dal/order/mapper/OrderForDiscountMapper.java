package cn.mirevo.trade.dal.order.mapper;

import cn.mirevo.trade.dal.order.dto.OrderForDiscountQuery;
import cn.mirevo.trade.dal.order.entity.OrderForDiscount;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * getCountByQueryCondition and selectListByQueryCondition read the same query object. A filter
 * added to one must go into the other, or the total and the page disagree. The same applies to
 * selectCountForSyncToCustomer and selectPageForSyncToCustomer with ids. The int count throws in
 * MyBatis if its statement yields null. The boxed Integer returns pass a null through to callers
 * instead, so check them before unboxing. clearIsRefundById reverses updateIsRefundById.
 */
public interface OrderForDiscountMapper extends Mapper<OrderForDiscount> {

    /**
     * clear is_refund (undo of updateIsRefundById) by id
     */
    void clearIsRefundById(@Param("orderForDiscountId") Long orderForDiscountId);

    /**
     * a usable (paid, not yet used) order-for-discount of the student
     */
    OrderForDiscount getCanUseRecord(@Param("corpId") String corpId, @Param("studentId") Long studentId);

    /**
     * count for list page
     */
    int getCountByQueryCondition(OrderForDiscountQuery orderForDiscountQuery);

    /**
     * number of discount orders bought by student
     */
    Integer getPurchaseCount(@Param("corpId") String corpId, @Param("studentId") Long studentId);

    /**
     * by id within corp
     */
    OrderForDiscount selectByCorpIdAndId(@Param("corpId") String corpId, @Param("orderForDiscountId") Long orderForDiscountId);

    /**
     * by num (order-for-discount number; callers pass reqDto.getId()/orderForDiscountNo)
     */
    OrderForDiscount selectByCorpIdAndNum(@Param("corpId") String corpId, @Param("num") String num);

    /**
     * count rows to sync to customer center (all when ids empty)
     */
    Integer selectCountForSyncToCustomer(@Param("ids") Collection<Long> ids);

    /**
     * list page (offset/pageSize)
     */
    List<OrderForDiscount> selectListByQueryCondition(OrderForDiscountQuery orderForDiscountQuery);

    /**
     * page of rows to sync
     */
    List<OrderForDiscount> selectPageForSyncToCustomer(@Param("offset") Integer offset, @Param("pageSize") Integer per, @Param("ids") Collection<Long> ids);

    /**
     * set is_refund = 1, refund_no
     */
    void updateIsRefundById(@Param("refundNo") String refundNo, @Param("orderForDiscountId") Long orderForDiscountId);

    /**
     * set is_used
     */
    void updateIsUsedByIds(@Param("isUsed") Integer isUsed, @Param("orderForDiscountIds") Collection<Long> orderForDiscountIds);

    /**
     * set is_visible by id (called after a refund-transfer is paid)
     */
    void updateIsVisibleById(@Param("orderForDiscountId") Long orderForDiscountId);

    /**
     * set pay_status
     */
    void updatePayStatusById(@Param("payStatus") Integer payStatus, @Param("id") Long id);

    /**
     * set remark
     */
    void updateRemark(@Param("corpId") String corpId, @Param("orderForDiscountId") Long orderForDiscountId, @Param("remark") String remark);
}
