/*
 * MyBatis mapper for OrderRefundScore rows. Besides the inherited CRUD, it offers one corp-scoped
 * lookup keyed by refund number rather than by row id.
 */
package cn.mirevo.trade.dal.order.mapper;

import cn.mirevo.trade.dal.order.entity.OrderRefundScore;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface OrderRefundScoreMapper extends Mapper<OrderRefundScore> {

    /**
     * score link of a refund
     */
    OrderRefundScore queryByRefundNo(@Param("corpId") String corpId, @Param("refundNo") String refundNo);
}
