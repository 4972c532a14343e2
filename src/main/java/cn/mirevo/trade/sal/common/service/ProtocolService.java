package cn.mirevo.trade.sal.common.service;

import cn.mirevo.trade.sal.common.req.BindOrUnbindTemplateReqDto;
import cn.mirevo.trade.sal.common.req.BizIdAndCorpIdDto;
import cn.mirevo.trade.sal.common.req.ProtocolListReqDto;
import cn.mirevo.trade.sal.common.resp.ProtocolRespDto;
import cn.mirevo.trade.sal.common.resp.ProtocolRuleRespDto;
import cn.mirevo.trade.sal.common.resp.SimpleProtocolRespDto;

import java.util.List;

/**
 * 协议
 *
 */
public interface ProtocolService {

    /**
     * 协议列表
     *
     * @return
     */
    List<ProtocolRespDto> list();

    /**
     * 简要的协议列表(有效)
     *
     * @param reqDto
     * @return
     */
    List<SimpleProtocolRespDto> simpleList(ProtocolListReqDto reqDto);

    /**
     * 验证规则详情
     *
     * @param protocolCode 协议编码
     * @return
     */
    List<ProtocolRuleRespDto> ruleDetail(String protocolCode);

    /**
     * 初始化客户协议
     *
     * @param reqDto
     */
    void initCorpProtocol(BizIdAndCorpIdDto reqDto);

    /**
     * 绑定解绑协议模板关系
     *
     * @param reqDto
     */
    void bindOrUnbindTemplate(BindOrUnbindTemplateReqDto reqDto);
}
