package cn.mirevo.trade.dal.dorm.mapper;

import cn.mirevo.trade.dal.annotations.MapF2F;
import cn.mirevo.trade.dal.dorm.dto.DormRoomQuery;
import cn.mirevo.trade.dal.dorm.dto.RoomTreeQuery;
import cn.mirevo.trade.dal.dorm.entity.DormRoom;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface DormRoomMapper extends Mapper<DormRoom> {

    /**
     * 根据id查询
     * @param id id
     * @return DormRoom
     */
    DormRoom queryById(@Param("id") Long id);

    /**
     * 逻辑删除
     * @param updateBy 更新人
     * @param id id
     */
    void delById(@Param("updateBy") Long updateBy, @Param("id") Long id);

    /**
     * 根据id批量查询
     * @param ids ids
     * @return List<DormRoom>
     */
    List<DormRoom> queryByIds(@Param("ids") Collection<Long> ids);

    /**
     * 根据id批量查询房间编号
     * @param ids 房间ids
     * @return 房间编号
     */
    @MapF2F
    Map<Long, String> queryRoomNosByIds(@Param("ids") Collection<Long> ids);

    /**
     * 更新占用数，如果全部离宿，清空性别和新老生类型
     * @param decreaseOccupiedCount 占用数自减减少数
     * @param id id
     */
    void updateOccupiedBedCountAndGenderById(@Param("decreaseOccupiedCount") Integer decreaseOccupiedCount, @Param("id") Long id);

    /**
     * 根据id查询锁id
     * @param id id
     * @return 锁id
     */
    Integer queryLockIdById(@Param("id") Long id);

    /**
     * 根据查询条件查询
     * @param dormRoomQuery 查询条件
     * @return 宿舍房间
     */
    List<DormRoom> selectListByCondition(DormRoomQuery dormRoomQuery);

    /**
     * 根据查询条件查总数
     * @param dormRoomQuery 查询条件
     * @return 总数
     */
    Integer selectCountByCondition(DormRoomQuery dormRoomQuery);

    /**
     * 批量更新打扫信息
     * @param dormRooms 更新内容
     */
    void updateCleanInfo(@Param("dormRooms") Collection<DormRoom> dormRooms);

    /**
     * 根据房间编号查询房间id
     * @param bizId 租户
     * @param roomNo 房间编号
     * @return ids
     */
    List<Long> queryIdsByRoomNo(@Param("bizId") Long bizId, @Param("roomNo") String roomNo);

    /**
     * 根据id和分页数查询
     * @param maxId 上一次的最大id
     * @param pageSize 每页数量
     * @return 结果
     */
    List<DormRoom> queryByMaxIdAndPageSize(@Param("maxId") Long maxId, @Param("pageSize") Integer pageSize);

    /**
     * 按照性别查询有空床位的房间
     * @param bizId 租户
     * @param genders 性别
     * @return DormRoom
     */
    DormRoom queryByGenders(@Param("bizId") Long bizId, @Param("genders") Collection<Integer> genders);

    /**
     * 根据性别和id查询，且有空床位
     * @param bizId 租户
     * @param gender 性别
     * @param ids ids
     * @return DormRoom
     */
    DormRoom queryByGenderAndIds(@Param("bizId") Long bizId, @Param("gender") Integer gender, @Param("ids") Collection<Long> ids);

    /**
     * 根据id更新备注
     * @param remark 备注
     * @param updateBy 更新人
     * @param id id
     */
    void updateRemarkById(@Param("remark") String remark, @Param("updateBy") Long updateBy, @Param("id") Long id);

    /**
     * 根据id批量更新状态
     * @param status 状态
     * @param updateBy 更新人
     * @param ids ids
     */
    void updateStatusByIds(@Param("status") Integer status, @Param("updateBy") Long updateBy, @Param("ids") Collection<Long> ids);

    /**
     * 更新房间统计信息
     * @param occupiedCount 占用数
     * @param canAllocateBedCount 可分配床位数
     * @param bookCount 预定数
     * @param gender 性别
     * @param residentType 新老生
     * @param id id
     */
    void updateStatisticInfoById(@Param("occupiedCount") Integer occupiedCount,
                                 @Param("canAllocateBedCount") Integer canAllocateBedCount,
                                 @Param("bookCount") Integer bookCount,
                                 @Param("gender") Integer gender,
                                 @Param("residentType") Integer residentType,
                                 @Param("id") Long id);

    /**
     * 校验同一楼栋层数中房间编号是否存在
     * @param bizId 租户
     * @param baseId 楼栋
     * @param block 单双楼
     * @param floor 层数
     * @param roomNo 房间编号
     * @return 结果
     */
    Boolean checkIsExist(@Param("bizId") Long bizId, @Param("baseId") Long baseId,
                         @Param("block") Integer block, @Param("floor") Integer floor, @Param("roomNo") String roomNo);

    /**
     * 根据树形筛选内容查询
     * @param roomTreeQuery qo
     * @return 房间
     */
    List<DormRoom> queryByParams(RoomTreeQuery roomTreeQuery);

    /**
     * 更新性别和新老生类型
     * @param gender 性别
     * @param residentType 新老生类型
     * @param roomId 房间
     */
    void updateRoomGenderAndResidentType(@Param("gender") Integer gender, @Param("residentType") Integer residentType,
                                         @Param("roomId") Long roomId);

    /**
     * 根据房间号和翻页查询
     * @param bizId 租户
     * @param roomNo 房号
     * @param pageDto 页码
     * @return 房间
     */
    List<DormRoom> queryIdAndRoomNoByRoomNoAndPageDto(@Param("bizId") Long bizId, @Param("roomNo") String roomNo,
                                                      @Param("pageDto") PageDto pageDto);

    /**
     * 根据房间编号查询
     * @param bizId 租户
     * @param roomNo 房间编号
     * @return 数量
     */
    Integer queryCountByRoomNo(@Param("bizId") Long bizId, @Param("roomNo") String roomNo);

    /**
     * 根据房间id查询房间编号
     * @param id id
     * @return 房间编号
     */
    String queryRoomNoById(@Param("id") Long id);

    /**
     * 更新房间密码id
     * @param roomPasswordId roomPasswordId
     * @param id id
     */
    void updateRoomPasswordIdById(@Param("roomPasswordId") Long roomPasswordId, @Param("id") Long id);
}
