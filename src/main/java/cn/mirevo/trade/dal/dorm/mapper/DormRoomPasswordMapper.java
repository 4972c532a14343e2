package cn.mirevo.trade.dal.dorm.mapper;

import cn.mirevo.trade.dal.annotations.MapF2F;
import cn.mirevo.trade.dal.dorm.entity.DormRoomPassword;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * Data access for room passwords. Lock ids are Integer here, the same type as
 * DormRoomMapper.queryLockIdById. checkLockPwdExist scopes a password to both tenant and lock.
 * delByIds is a logical delete and takes no updater id, unlike DormRoomMapper.delById.
 */
public interface DormRoomPasswordMapper extends Mapper<DormRoomPassword> {

    /**
     * 查询密码
     * @param id id
     * @return 密码
     */
    String queryPwdById(@Param("id") Long id);

    /**
     * 根据id查询
     * @param id id
     * @return DormRoomPassword
     */
    DormRoomPassword queryById(@Param("id") Long id);

    /**
     * 逻辑删除
     * @param ids ids
     */
    void delByIds(@Param("ids") Collection<Long> ids);

    /**
     * 根据id批量查询
     * @param ids ids
     * @return List<DormRoomPassword>
     */
    List<DormRoomPassword> queryByIds(@Param("ids") Collection<Long> ids);

    /**
     * 更新结束时间
     * @param endDate 结束时间
     * @param updateBy 修改人id
     * @param ids ids
     */
    void updateEndDateByIds(@Param("endDate") Date endDate, @Param("updateBy") Long updateBy,
                            @Param("ids") Collection<Long> ids);

    /**
     * 根据密码id获取密码
     * @param ids 密码id
     * @return 密码
     */
    @MapF2F
    Map<Long, String> queryPwdsByIds(@Param("ids") Collection<Long> ids);

    /**
     * 判断密码是否已经存在
     * @param bizId 租户
     * @param lockId 锁id
     * @param keyboardPwd 密码
     * @return 是否
     */
    Boolean checkLockPwdExist(@Param("bizId") Long bizId, @Param("lockId") Integer lockId,
                              @Param("keyboardPwd") String keyboardPwd);
}
