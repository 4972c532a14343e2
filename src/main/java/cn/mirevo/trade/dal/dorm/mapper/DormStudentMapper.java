package cn.mirevo.trade.dal.dorm.mapper;

import cn.mirevo.trade.dal.annotations.MapF2F;
import cn.mirevo.trade.dal.dorm.dto.DormStudentQuery;
import cn.mirevo.trade.dal.dorm.entity.DormStudent;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * Data access for student dorm stays. Most queries are scoped by bizId, so a student id alone is
 * not unique across tenants. queryByBizIdAndStudentId and queryByStudentIdAndRoomId return one
 * record, so MyBatis throws TooManyResultsException if more than one row matches.
 * selectListByCondition and selectCountByCondition share one DormStudentQuery as the page and its
 * total, so their filters must match. updateRealCheckoutTimeByIds takes no time argument: the
 * statement sets the current time. updateCheckoutTimeByIds takes the time to set instead. Both
 * this mapper and DormRoomMapper store a roomPasswordId, so a password change may need both
 * updated.
 */
public interface DormStudentMapper extends Mapper<DormStudent> {

    /**
     * 根据学员和租户查询
     * @param bizId 租户
     * @param studentId 学员
     * @return DormStudent
     */
    DormStudent queryByBizIdAndStudentId(@Param("bizId") Long bizId, @Param("studentId") Long studentId);

    /**
     * 根据查询条件查询
     * @param dormStudentQuery 查询条件
     * @return List<DormStudent>
     */
    List<DormStudent> selectListByCondition(DormStudentQuery dormStudentQuery);

    /**
     * 根据查询条件查总数
     * @param dormStudentQuery 查询条件
     * @return 总数
     */
    Integer selectCountByCondition(DormStudentQuery dormStudentQuery);

    /**
     * 通过学员信息和房间唯一查询
     * @param bizId 租户
     * @param studentId 学员
     * @param roomId 房间
     * @return DormStudent
     */
    DormStudent queryByStudentIdAndRoomId(@Param("bizId") Long bizId, @Param("studentId") Long studentId,
                                          @Param("roomId") Long roomId);

    /**
     * 根据ids查询
     * @param ids ids
     * @return List<DormStudent>
     */
    List<DormStudent> queryByIds(@Param("ids") Collection<Long> ids);

    /**
     * 按照学员id批量查询
     * @param bizId 租户
     * @param studentIds 学员
     * @return List<DormStudent>
     */
    List<DormStudent> queryByStudentIds(@Param("bizId") Long bizId, @Param("studentIds") Collection<Long> studentIds);

    /**
     * 按照押金记录id更新押金状态
     * @param depositStatus 状态
     * @param depositRecordId 记录id
     */
    void updateDepositStatusByDepositRecordId(@Param("depositStatus") Integer depositStatus,
                                              @Param("depositRecordId") Long depositRecordId);

    /**
     * 更新实际离宿时间 = 当前时间
     * @param ids ids
     */
    void updateRealCheckoutTimeByIds(@Param("ids") Collection<Long> ids);

    /**
     * 根据离宿时间区间查询未办理离宿学员的房间ids
     * @param bizId 租户
     * @param checkoutTimeBegin 离宿时间起始时间
     * @param checkoutTimeEnd 离宿时间截止时间
     * @return Set<Long>
     */
    Set<Long> queryNotCheckoutRoomIdsByCheckoutTime(@Param("bizId") Long bizId,
                                                    @Param("checkoutTimeBegin") Date checkoutTimeBegin,
                                                    @Param("checkoutTimeEnd") Date checkoutTimeEnd);

    /**
     * 根据床位查询未退宿状态学员id
     * @param bedIds 床位
     * @return Map<Long, Long>
     */
    @MapF2F
    Map<Long, Long> queryNotCheckOutIdsByBedIds(@Param("bedIds") Collection<Long> bedIds);

    /**
     * 批量根据学员id查询未退宿学员房间ids
     * @param bizId 租户
     * @param studentIds studentIds
     * @return Set<Long>
     */
    Set<Long> queryNotCheckoutRoomIdsByStudentIds(@Param("bizId") Long bizId,
                                                  @Param("studentIds") Collection<Long> studentIds);

    /**
     * 更新离宿时间
     * @param checkoutTime 离宿时间
     * @param updateBy 更新人
     * @param ids ids
     */
    void updateCheckoutTimeByIds(@Param("checkoutTime") Date checkoutTime, @Param("updateBy") Long updateBy,
                                 @Param("ids") Collection<Long> ids);

    /**
     * 根据id更新是否放弃
     * @param isAbandoned 是否放弃
     * @param updateBy 更新人
     * @param id id
     */
    void updateIsAbandonedById(@Param("isAbandoned") Integer isAbandoned, @Param("updateBy") Long updateBy, @Param("id") Long id);

    /**
     * 根据id查询学员id
     * @param ids 记录id
     * @return 学员id
     */
    @MapF2F
    Map<Long, Long> queryStudentIdsByIds(@Param("ids") Collection<Long> ids);

    /**
     * 判断学员是否已入住
     * @param bizId 租户
     * @param studentId 学员
     * @return 是否
     */
    Boolean checkHasCheckin(@Param("bizId") Long bizId, @Param("studentId") Long studentId);

    /**
     * 更新房间密码id
     * @param roomPasswordId roomPasswordId
     * @param id id
     */
    void updateRoomPasswordIdById(@Param("roomPasswordId") Long roomPasswordId, @Param("id") Long id);
}
