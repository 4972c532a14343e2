/*
 * Adds corp-scoped business-unit lookups to the generic BizUnit CRUD. Every custom method takes
 * corpId, and the two map methods return String-to-String maps marked with @MapF2F.
 */
package cn.mirevo.trade.dal.common.mapper;

import cn.mirevo.trade.dal.annotations.MapF2F;
import cn.mirevo.trade.dal.common.entity.BizUnit;

import java.util.Collection;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface BizUnitMapper extends Mapper<BizUnit> {

    /**
     * Has the same parameters and return type as selectByCorpIdAndCode below. Both look up one
     * BizUnit by corpId and bizUnitCode.
     */
    BizUnit getByCorpIdAndBizUnitCode(@Param("corpId") String corpId, @Param("bizUnitCode") String bizUnitCode);

    /**
     * Limited to the given bizUnitCodes. queryCodeAndNameByCorpId below covers the whole corp.
     */
    @MapF2F
    Map<String, String> queryCodeAndName(@Param("corpId") String corpId, @Param("bizUnitCodes") Collection<String> bizUnitCodes);

    @MapF2F
    Map<String, String> queryCodeAndNameByCorpId(@Param("corpId") String corpId);

    BizUnit selectByCorpIdAndCode(@Param("corpId") String corpId, @Param("bizUnitCode") String bizUnitCode);
}
