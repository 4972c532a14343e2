/*
 * Adds pay-setting lookups for business units to the generic BizUnitPaySetting CRUD.
 */
package cn.mirevo.trade.dal.common.mapper;

import cn.mirevo.trade.dal.common.entity.BizUnitPaySetting;


import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface BizUnitPaySettingMapper extends Mapper<BizUnitPaySetting> {

    BizUnitPaySetting selectBizUnitSettingByBizUnitCode(@Param("corpId") String corpId, @Param("bizUnitCode") String bizUnitCode);

    /**
     * Maps an appId back to one corpId as a single String, so the statement must yield at most one
     * row.
     */
    String selectCorpIdByAppId(@Param("appId") String appId);
}
