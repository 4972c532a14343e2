/*
 * Declares MyBatis statements over DormAccessToken rows on top of the generic CRUD inherited from
 * tk.mybatis Mapper, and each @Param name is the placeholder the bound SQL reads.
 */
package cn.mirevo.trade.dal.dorm.mapper;

import cn.mirevo.trade.dal.annotations.MapF2F;
import cn.mirevo.trade.dal.dorm.entity.DormAccessToken;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface DormAccessTokenMapper extends Mapper<DormAccessToken> {

    /**
     * A single String return makes MyBatis run a one-row select, so it yields null when nothing
     * matches and fails when several rows do.
     */
    String queryByScienerAccountId(@Param("scienerAccountId") Long scienerAccountId);

    List<DormAccessToken> queryAll();

    String queryAccessTokenByBizIdAndUsername(@Param("bizId") Long bizId,
            @Param("username") String username);

    /**
     * 根据科技之眼用户名批量查询出accessToken
     *
     * @param bizId 机构ID
     * @param scienerUsernames 科技之眼用户名列表
     * @return KV为科技之眼用户名和accessToken
     */
    @MapF2F
    Map<String, String> queryTokensByScienerUsernames(@Param("bizId") Long bizId,
            @Param("scienerUsernames") Collection<String> scienerUsernames);
}
