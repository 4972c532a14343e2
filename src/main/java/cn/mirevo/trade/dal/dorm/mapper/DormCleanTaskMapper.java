/*
 * Declares MyBatis statements for DormCleanTask rows beside the generic tk.mybatis CRUD. Tasks are
 * changed in batches by id collection, listed and counted through one DormCleanTaskQuery, batch
 * inserted, and looked up by room, bed, mobile and time.
 */
package cn.mirevo.trade.dal.dorm.mapper;

import cn.mirevo.trade.dal.annotations.MapF2F;
import cn.mirevo.trade.dal.dorm.dto.DormCleanTaskQuery;
import cn.mirevo.trade.dal.dorm.entity.DormCleanTask;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface DormCleanTaskMapper extends Mapper<DormCleanTask> {


    /**
     * Here ids come first and updateBy last, the reverse of the checkout task mapper's order, so
     * arguments must follow this signature.
     */
    void modStatus(@Param("ids") Collection<Long> ids, @Param("status") Integer status,
            @Param("updateBy")Long updateBy);

    void updateFollowUserIdByIds(@Param("ids") Collection<Long> ids,
            @Param("newFollowUserId")Long newFollowUserId, @Param("updateBy")Long updateBy);

    List<DormCleanTask> selectListByCondition(DormCleanTaskQuery query);

    Integer selectCountByCondition(DormCleanTaskQuery query);

    List<DormCleanTask> queryByIds(@Param("ids") Collection<Long> ids);
    
    /**
     * 根据房间号批量查询最新的清洁时间
     *
     * @param roomIds 房间号
     * @return KV为房间号和最新的清洁时间
     */
    @MapF2F
    Map<Long, Date> queryRoomLastCleanTime(@Param("roomIds") Collection<Long> roomIds);

    /**
     * The collection is bound as dormCleanTasks, the name the insert statement iterates over.
     */
    void batchInsert(@Param("dormCleanTasks") Collection<DormCleanTask> dormCleanTasks);

    /**
     * Returns every task matching bizId, mobile and the startTime and endTime pair as a list,
     * which is empty when none match.
     */
    List<DormCleanTask> queryByMobileAndCreateTime(@Param("bizId") Long bizId,
            @Param("mobile") String mobile, @Param("startTime") Date startTime,
            @Param("endTime") Date endTime);

    /**
     * A boxed Boolean from a one-row select comes back null when no row matches, so unboxing it
     * directly would throw.
     */
    Boolean queryByRoomIdAndBedIdAndCleanTime(@Param("roomId") Long roomId, @Param("bedId") Long bedId,
            @Param("cleanTime") Date cleanTime);

}
