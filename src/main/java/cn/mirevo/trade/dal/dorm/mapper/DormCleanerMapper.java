/*
 * Declares a MyBatis mapper for DormCleaner rows looked up by a business id, adding batch insert,
 * update and delete statements to the generic CRUD methods inherited from the tk.mybatis Mapper;
 * each @Param name is the key the mapped SQL uses for that argument.
 */
package cn.mirevo.trade.dal.dorm.mapper;

import cn.mirevo.trade.dal.dorm.entity.DormCleaner;

import java.util.Collection;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface DormCleanerMapper extends Mapper<DormCleaner> {

    void delByBizId(@Param("bizId") Long bizId, @Param("updateBy")Long updateBy,
            @Param("block") Integer block);

    
    /**
     * The result is a Set, so a mobile found in several rows comes back once.
     */
    Set<String> queryMobilesByBizId(@Param("bizId") Long bizId, @Param("block")Integer block);

    void batchInsert(@Param("dormCleaners") Collection<DormCleaner> dormCleaners);

    void delByBizIdAndMobiles(@Param("bizId") Long bizId,
            @Param("mobiles") Collection<String> mobiles, @Param("updateBy")Long updateBy,
            @Param("block") Integer block);

    /**
     * Declared to return one record, so MyBatis yields null when no row matches.
     */
    DormCleaner queryByBizIdAndOpenId(@Param("bizId") Long bizId, @Param("openId") String openId);

    DormCleaner queryByBizIdAndMobile(@Param("bizId") Long bizId, @Param("mobile")String mobile);

    String queryMobileByOpenId(@Param("bizId") Long bizId, @Param("openId") String openId);

    /**
     * 批量更新用户信息
     */
    void batchUpdate(@Param("dormCleaners") Collection<DormCleaner> dormCleaners);


}
