/*
 * Adds corp-scoped protocol lookups to the generic CorpProtocol CRUD: one row by protocolCode, or
 * a String map for a whole corp.
 */
package cn.mirevo.trade.dal.common.mapper;

import cn.mirevo.trade.dal.annotations.MapF2F;
import cn.mirevo.trade.dal.common.entity.CorpProtocol;

import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface CorpProtocolMapper extends Mapper<CorpProtocol> {

    CorpProtocol selectByCorpIdAndCode(@Param("corpId") String corpId, @Param("protocolCode") String protocolCode);

    @MapF2F
    Map<String, String> selectCodeAndNameByCorpId(@Param("corpId") String corpId);
}
