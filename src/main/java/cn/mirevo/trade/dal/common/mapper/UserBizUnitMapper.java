package cn.mirevo.trade.dal.common.mapper;

import cn.mirevo.trade.dal.common.entity.UserBizUnit;

import java.util.Collection;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * @description : 用户事业单位下校区权限
 */

public interface UserBizUnitMapper extends Mapper<UserBizUnit> {
    /**
     * 修改校区权限时，删除原有权限信息 在添加新的权限
     *
     * @param bizId  当前校区id
     * @param userId 当前用户id
     */
    void delByBizIdAndUserId(@Param("bizId") Long bizId, @Param("userId") Long userId);

    /**
     * 根据当前校区id和用户id查询权限
     *
     * @param bizUnitId  当前校区ID
     * @param userId 当前用户ID
     * @return 校区code
     */
    Set<String> selectBizUnitCodeByBizIdAndUserId(@Param("bizId") Long bizUnitId, @Param("userId") Long userId);

    /**
     * Inserts the whole collection in one call. Paired with delByBizIdAndUserId, this lets a
     * user's entries be replaced by deleting first and then inserting.
     */
    void batchInsert(@Param("userBizUnits")Collection<UserBizUnit> userBizUnits);

    /**
     * Narrower than delByBizIdAndUserId: the extra bizUnitCodes argument limits which entries for
     * this bizId and userId are removed.
     */
    void delByParams(@Param("bizId")Long bizId, @Param("userId")Long userId, @Param("bizUnitCodes") Collection<String> bizUnitCodes);
}
