/*
 * Adds to the generic OrgPayChannel CRUD one @MapF2F query that returns a Long-to-String map for
 * an orgId.
 */
package cn.mirevo.trade.dal.common.mapper;

import cn.mirevo.trade.dal.annotations.MapF2F;
import cn.mirevo.trade.dal.common.entity.OrgPayChannel;

import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface OrgPayChannelMapper extends Mapper<OrgPayChannel> {

    @MapF2F
    Map<Long, String> queryPayChannelIdAndUrlByOrgId(@Param("orgId") Long orgId);
}
