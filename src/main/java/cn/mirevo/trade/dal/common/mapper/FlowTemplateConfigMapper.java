/*
 * Adds per-corp flow template configuration statements to the generic FlowTemplateConfig CRUD:
 * bulk insert, clearing a template id, and corp-wide reads.
 */
package cn.mirevo.trade.dal.common.mapper;

import cn.mirevo.trade.dal.common.entity.FlowTemplateConfig;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface FlowTemplateConfigMapper extends Mapper<FlowTemplateConfig> {

    void batchInsert(@Param("flowTemplateConfigs") Collection<FlowTemplateConfig> flowTemplateConfigs);

    /**
     * Takes the acting userId alongside corpId and configId, and returns nothing, so callers
     * cannot tell how many rows changed.
     */
    void clearTemplateIdById(@Param("corpId") String corpId, @Param("userId") Long userId, @Param("configId") Long configId);

    List<FlowTemplateConfig> selectByCorpId(@Param("corpId") String corpId);

    /**
     * Returns an Integer wrapper, so a statement yielding no row gives null, and unboxing it into
     * an int would throw.
     */
    Integer selectByCorpIdAndTemplateId(@Param("corpId") String corpId, @Param("templateId") String templateId);
}
