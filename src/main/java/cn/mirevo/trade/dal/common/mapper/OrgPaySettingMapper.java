/*
 * Adds to the generic OrgPaySetting CRUD one lookup by bizId, orgId and companyTag.
 */
package cn.mirevo.trade.dal.common.mapper;

import cn.mirevo.trade.dal.common.entity.OrgPaySetting;


import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface OrgPaySettingMapper extends Mapper<OrgPaySetting> {

    OrgPaySetting queryByBizIdAndOrgId(@Param("bizId") Long bizId, @Param("orgId") Long orgId, @Param("companyTag") String companyTag);
}
