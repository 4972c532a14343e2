package cn.mirevo.trade.dal.common.mapper;

import cn.mirevo.trade.dal.common.entity.Setting;
import cn.mirevo.trade.dal.common.entity.SettingCriteria;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface SettingMapper extends Mapper<Setting> {

    int deleteByFilter(SettingCriteria criteria);

    /**
     * 查询指定参数名和校区id的设置
     * @param bizUnitId
     * @param paramName
     * @return
     */
    Setting queryByParamName(Long bizUnitId, String paramName);

    void insertOrUpdate(@Param("setting") Setting setting);
}
