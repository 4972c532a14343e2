/*
 * Adds protocol-rule queries to the generic ProtocolRule CRUD. Two @MapF2F queries return
 * Long-to-String maps for a set of rule ids, and one list query filters by protocolCode,
 * fromRuleId and judgeFunction.
 */
package cn.mirevo.trade.dal.common.mapper;

import cn.mirevo.trade.dal.annotations.MapF2F;
import cn.mirevo.trade.dal.common.entity.ProtocolRule;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface ProtocolRuleMapper extends Mapper<ProtocolRule> {

    @MapF2F
    Map<Long, String> getProtocolRuleActionById(@Param("protocolRuleIds") Collection<Long> protocolRuleIds);

    @MapF2F
    Map<Long, String> getProtocolRuleDescById(@Param("protocolRuleIds") Collection<Long> protocolRuleIds);

    /**
     * Takes three filters by name: protocolCode, fromRuleId and judgeFunction.
     */
    List<ProtocolRule> selectListByQuery(@Param("protocolCode") String protocolCode, @Param("fromRuleId") Long fromRuleId, @Param("judgeFunction") String judgeFunction);
}
