/*
 * Extends the generic Mapper<OrderAward> for single-table access and adds one list query bound by
 * the @Param names bizId and fromOrderNo.
 */
package cn.mirevo.trade.dal.order.mapper;

import cn.mirevo.trade.dal.order.entity.OrderAward;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface OrderAwardMapper extends Mapper<OrderAward> {

    /**
     * award records of one source order
     */
    List<OrderAward> queryListByBizIdAndFromOrderNo(@Param("bizId") Long bizId, @Param("fromOrderNo") String fromOrderNo);
}
