/*
 * Adds to the inherited tk.mybatis generic operations on Setting a criteria delete, an
 * insert-or-update, and lookups by parameter name within a business unit, within one corp, or
 * across all corps.
 */
package cn.mirevo.trade.dal.common.mapper;

import cn.mirevo.trade.dal.common.entity.Setting;
import cn.mirevo.trade.dal.common.entity.SettingCriteria;

import java.util.List;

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

    /**
     * The entity is bound under the name setting, so the mapped SQL must reach its fields as
     * setting.property.
     */
    void insertOrUpdate(@Param("setting") Setting setting);

    /**
     * 查询企业指定参数名的设置
     */
    Setting queryByCorpIdAndParamName(@Param("corpId") String corpId, @Param("paramName") String paramName);

    /**
     * 查询所有企业指定参数名的设置
     */
    List<Setting> queryListByParamName(@Param("paramName") String paramName);
}
