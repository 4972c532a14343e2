/*
 * Adds to the generic Protocol CRUD a lookup by protocolCode and a String map built from the
 * table.
 */
package cn.mirevo.trade.dal.common.mapper;

import cn.mirevo.trade.dal.annotations.MapF2F;
import cn.mirevo.trade.dal.common.entity.Protocol;

import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface ProtocolMapper extends Mapper<Protocol> {

    /**
     * Has no parameters, so the map covers every protocol row.
     */
    @MapF2F
    Map<String, String> getCodeNameMap();

    Protocol selectByCode(@Param("protocolCode") String protocolCode);
}
