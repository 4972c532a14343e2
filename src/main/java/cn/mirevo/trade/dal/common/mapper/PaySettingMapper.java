/*
 * Adds to the generic PaySetting CRUD an insert-or-ignore write and lookups by corpId or appId.
 */
package cn.mirevo.trade.dal.common.mapper;

import cn.mirevo.trade.dal.common.entity.PaySetting;


import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface PaySettingMapper extends Mapper<PaySetting> {

    void insertOrIgnore(PaySetting paySetting);

    PaySetting selectByCorpId(@Param("corpId") String corpId);

    String selectCorpIdByAppId(@Param("appId") String appId);
}
