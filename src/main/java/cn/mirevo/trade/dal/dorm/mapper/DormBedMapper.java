/*
 * Declares MyBatis statements for DormBed rows, extending the generic CRUD of tk.mybatis Mapper.
 * The methods are single and batched reads by id, a batch insert, list and count pairs driven by
 * one DormBedQuery, and status changes keyed by a bed id, a set of bed ids or a set of room ids.
 * Writes that record an operator take it as updateBy, and collections are bound under the @Param
 * name their SQL iterates over.
 */
package cn.mirevo.trade.dal.dorm.mapper;

import cn.mirevo.trade.dal.annotations.MapF2F;
import cn.mirevo.trade.dal.dorm.dto.DormBedQuery;
import cn.mirevo.trade.dal.dorm.entity.DormBed;
import cn.mirevo.trade.dto.DormBedSummaryResp;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface DormBedMapper extends Mapper<DormBed> {

    /**
     * The list is bound as dormBeds, the name the insert statement loops over, so renaming the
     * parameter breaks the binding.
     */
    void batchInsert(@Param("dormBeds") List<DormBed> dormBeds);

    List<Long> queryNeedDelBedIds(@Param("roomId") Long roomId, @Param("status") Integer status,
            @Param("needBedCount") Integer needBedCount);

    void delByIds(@Param("updateBy")Long updateBy, @Param("ids") List<Long> ids);

    DormBed queryById(@Param("id")Long id);
    
    /**
     * 批量查询
     *
     * @param ids 床位id
     * @return 床位列表
     */
    List<DormBed> queryByIds(@Param("ids") Collection<Long> ids);

    /**
     * 根据床位id，批量查询床位名称
     *
     * @param ids 床位id
     * @return KV为id和床位名称
     */
    @MapF2F
    Map<Long, String> queryBedNosByIds(@Param("ids") Collection<Long> ids);

    List<DormBed> selectListByCondition(DormBedQuery dormBedQuery);
    
    Integer selectCountByCondition(DormBedQuery dormBedQuery);

    void updateStatus(@Param("id")Long id, @Param("status")Integer status, @Param("updateBy")Long updateBy);

    void update2DirtyBedAndClearStudentIdByBedIds(@Param("status")Integer status,
            @Param("bedIds") Collection<Long> bedIds);

    void updateDirtyBed2EmptyBedByIds(@Param("ids") Collection<Long> ids);

    void updateDirtyBed2EmptyBedByRoomIds(@Param("roomIds") Collection<Long> roomIds);

    List<Long> queryIdsByBedNo(@Param("bizId")Long bizId, @Param("bedNo")String bedNo);

    List<Long> queryCanAllocBedIds(@Param("roomId")Long roomId);

    /**
     * Arguments go in the order status, dormStudentId, updateBy, then id, so callers must pass the
     * bed id last.
     */
    void updateStatusAndDormStudentIdById(@Param("status")Integer status,
            @Param("dormStudentId")Long dormStudentId,
            @Param("updateBy")Long updateBy, @Param("id")Long id);

    /**
     * 根据机构ID和房间号批量查询床位
     *
     * @param bizId 机构ID
     * @param roomId 房间ID
     * @return 床位列表
     */
    List<DormBed> queryByBizIdAndRoomId(@Param("bizId") Long bizId,
            @Param("roomId") Long roomId);

    /**
     * 根据房间号批量查询床位
     *
     * @param roomIds 房间ids
     * @return 床位列表
     */
    List<DormBed> queryByRoomIds(@Param("roomIds") Collection<Long> roomIds);


    /**
     * 根据房间号批量删除床位
     *
     * @param updateBy 操作人
     * @param roomId 房间ID
     */
    void delByRoomId(@Param("updateBy") Long updateBy,
            @Param("roomId") Long roomId);

    /**
     * A Set return collapses duplicate room ids, because several beds in one room can share a
     * status.
     */
    Set<Long> queryRoomIdsByStatus(@Param("bizId") Long bizId,
            @Param("status") Integer status);

    /**
     * MyBatis maps one result row into a single DormBedSummaryResp for the whole collection of
     * room ids.
     */
    DormBedSummaryResp summary(@Param("roomIds") Collection<Long> roomIds);

    Long queryIdByRoomIdAndBedNo(@Param("roomId") Long roomId, @Param("bedNo") String bedNo);
}
