package cn.mirevo.trade.sal.common.service;

import cn.mirevo.trade.dal.common.entity.FlowTemplateDetail;
import cn.mirevo.trade.sal.common.req.FlowTemplateConfigReqDto;
import cn.mirevo.trade.sal.common.req.FlowTemplateDetailReqDto;
import cn.mirevo.trade.sal.common.resp.FlowTemplateConfigRespDto;

import java.util.List;
import java.util.Set;

/**
 * 流程审批的模版等级查询
 *
 */
public interface FlowTemplateConfigService {

    /**
     * 获取系统预制的所有流程模版等级信息
     * @return
     */
    List<FlowTemplateConfigRespDto> list();

    /**
     * 设置流程模版等级关联内置
     * @param flowTemplateConfigRespDtoList flowTemplateConfigRespDtoList
     */
    void config(Set<FlowTemplateConfigReqDto> flowTemplateConfigRespDtoList);

    /**
     * 根据流程审批编码获取流程审批明细
     * @param flowTemplateDetailReqDto flowTemplateDetailReqDto
     * @return 根据流程审批编码获取流程审批明细
     */
    FlowTemplateDetail detailByTemplateType(FlowTemplateDetailReqDto flowTemplateDetailReqDto);
    
}
