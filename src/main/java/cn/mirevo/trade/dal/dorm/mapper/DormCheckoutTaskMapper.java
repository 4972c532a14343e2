/*
 * Declares MyBatis statements for DormCheckoutTask rows on top of generic tk.mybatis CRUD. They
 * cover lookup by student, reassignment and status change for a list of task ids, a list and count
 * pair filtered by CheckoutTaskQuery, and a batch insert.
 */
package cn.mirevo.trade.dal.dorm.mapper;

import cn.mirevo.trade.dal.dorm.dto.CheckoutTaskQuery;
import cn.mirevo.trade.dal.dorm.entity.DormCheckoutTask;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface DormCheckoutTaskMapper extends Mapper<DormCheckoutTask> {

    /**
     * A single-object return means MyBatis gives null when no task matches this bizId and student,
     * and throws when more than one does.
     */
    DormCheckoutTask queryByDormStudentId(@Param("bizId")Long bizId, 
            @Param("dormStudentId")Long dormStudentId);

    /**
     * The operator comes first and the task ids last here, bound as taskIds.
     */
    void updateFollowUserIdByIds(@Param("updateBy")Long updateBy,
            @Param("newFollowUserId")Long newFollowUserId, @Param("taskIds")List<Long> taskIds);

    List<DormCheckoutTask> queryByIds(@Param("ids")List<Long> ids);

    void modStatusByIds(@Param("updateBy")Long updateBy,
            @Param("status")Integer status, @Param("taskIds")List<Long> taskIds);

    List<DormCheckoutTask> selectListByCondition(CheckoutTaskQuery query);

    Integer selectCountByCondition(CheckoutTaskQuery query);

    List<DormCheckoutTask> queryByDormStudentIds(@Param("dormStudentIds") List<Long> dormStudentIds);


    void batchInsert(@Param("dormCheckoutTasks") List<DormCheckoutTask> dormCheckoutTasks);
}
