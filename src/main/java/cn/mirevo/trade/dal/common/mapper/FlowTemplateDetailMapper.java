/*
 * Adds corp-scoped statements to the generic FlowTemplateDetail CRUD. Detail rows are deleted or
 * read by flowTemplateConfigId, or read by templateType.
 */
package cn.mirevo.trade.dal.common.mapper;

import cn.mirevo.trade.dal.common.entity.FlowTemplateDetail;


import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface FlowTemplateDetailMapper extends Mapper<FlowTemplateDetail> {

    void delByCorpIdAndFlowTemplateConfigId(@Param("corpId") String corpId, @Param("flowTemplateConfigId") Long flowTemplateConfigId);

    /**
     * Returns one entity, so the statement must match at most one row per corpId and templateType.
     */
    FlowTemplateDetail getByCorpIdAndTemplateType(@Param("corpId") String corpId, @Param("templateType") Integer templateType);

    FlowTemplateDetail selectByCorpIdAndConfigId(@Param("corpId") String corpId, @Param("configId") Long configId);
}
