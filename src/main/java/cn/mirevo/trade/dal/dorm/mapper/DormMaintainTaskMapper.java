/*
 * Declares MyBatis statements for DormMaintainTask rows over generic tk.mybatis CRUD, covering a
 * list and count pair driven by DormMaintainTaskQuery, batched status and follower changes, and
 * lookups by ids or by reporter.
 */
package cn.mirevo.trade.dal.dorm.mapper;

import cn.mirevo.trade.dal.dorm.dto.DormMaintainTaskQuery;
import cn.mirevo.trade.dal.dorm.entity.DormMaintainTask;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface DormMaintainTaskMapper extends Mapper<DormMaintainTask> {

    List<DormMaintainTask> selectListByCondition(DormMaintainTaskQuery query);

    Integer selectCountByCondition(DormMaintainTaskQuery query);


    /**
     * Unlike the clean task version, the status change also carries a remark bound for the same
     * update.
     */
    void modStatus(@Param("ids") Collection<Long> ids, @Param("status") Integer status,
            @Param("remark") String remark, @Param("updateBy")Long updateBy);

    void updateFollowUserIdByIds(@Param("ids") Collection<Long> ids,
            @Param("newFollowUserId")Long newFollowUserId, @Param("updateBy")Long updateBy);

    List<DormMaintainTask> queryByIds(@Param("ids") Collection<Long> ids);

    /**
     * The SQL receives the reporter values under the names reporterId and reporterType, whatever
     * the Java method is called.
     */
    List<DormMaintainTask> queryByBizIdAndReportIdAndType(@Param("bizId") Long bizId,
            @Param("reporterId") Long reporterId, @Param("reporterType") Integer reporterType);
}
