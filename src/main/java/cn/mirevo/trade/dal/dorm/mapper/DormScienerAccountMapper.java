/*
 * Mapper for DormScienerAccount rows that adds a per-tenant lookup of bound usernames and an
 * unfiltered queryAll list to the inherited tk.mybatis CRUD methods.
 */
package cn.mirevo.trade.dal.dorm.mapper;

import cn.mirevo.trade.dal.dorm.entity.DormScienerAccount;

import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * The username lookup returns a Set, so repeated usernames come back as one entry.
 */
public interface DormScienerAccountMapper extends Mapper<DormScienerAccount> {

    /**
     * 根据租户查询已绑用户名
     * @param bizId 租户
     * @return 已绑用户名
     */
    Set<String> selectScienerUsernamesByBizId(@Param("bizId") Long bizId);

    /**
     * 查询所有
     * @return 所有
     */
    List<DormScienerAccount> queryAll();
}
