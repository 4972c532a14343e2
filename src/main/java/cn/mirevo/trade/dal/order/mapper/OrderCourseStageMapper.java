package cn.mirevo.trade.dal.order.mapper;

import cn.mirevo.trade.dal.order.entity.OrderCourseStage;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface OrderCourseStageMapper extends Mapper<OrderCourseStage> {

    /**
     * multi-row insert
     */
    void batchInsert(@Param("list") List<OrderCourseStage> result);

    /**
     * stages of orders
     */
    List<OrderCourseStage> queryListByOrderIds(@Param("bizId") Long bizId, @Param("orderIds") Collection<Long> orderIds);

    /**
     * subject_unit_stage_id of the order's stages not yet in class (class_status = 0)
     */
    Set<Long> queryOutClassStageIds(@Param("bizId") Long bizId, @Param("orderId") Long orderId);

    /**
     * not-in-class stages of orders
     */
    List<OrderCourseStage> queryOutListByOrderIds(@Param("bizId") Long bizId, @Param("orderIds") Collection<Long> orderIds);

    /**
     * not-in-class stages of courses, at most limitCount
     */
    List<OrderCourseStage> queryOutOrderListByCourseIds(@Param("bizId") Long bizId, @Param("courseIdSet") Collection<Long> courseIdSet, @Param("limitCount") Integer limitCount);

    /**
     * set class_status (0/1) of the order's stages whose subject_unit_stage_id in stageIds
     */
    void updateOrderCourseStage(@Param("bizId") Long bizId, @Param("orderId") Long orderId, @Param("stageIds") Collection<Long> stageIds, @Param("classStatus") Integer classStatus);
}
