package cn.mirevo.trade.dal.order.mapper;

import cn.mirevo.trade.dal.order.entity.OrderShare;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * All methods are scoped by bizId. Deletes are narrowed to both the order ids and the share user,
 * so shares of those orders to other users stay.
 */
public interface OrderShareMapper extends Mapper<OrderShare> {

    /**
     * multi-row insert
     */
    void batchInsert(@Param("list") List<OrderShare> list);

    /**
     * delete shares of these orders to that user
     */
    void deleteByOrderIdsAndShareId(@Param("bizId") Long bizId, @Param("orderIds") Collection<Long> partitionList, @Param("shareUserId") Long toUserId);

    /**
     * order ids shared to a user
     */
    List<Long> queryOrderIdsByShareUserId(@Param("bizId") Long bizId, @Param("shareUserId") Long fromUserId);
}
