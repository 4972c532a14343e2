package cn.mirevo.trade.sal.common.service;

import cn.mirevo.trade.common.dto.StrIdDto;
import cn.mirevo.trade.dal.common.entity.PayChannel;
import cn.mirevo.trade.sal.common.req.BizIdAndCorpIdDto;
import cn.mirevo.trade.sal.common.resp.PayChannelRespDto;

import java.util.List;

/**
 * 支付渠道
 *
 */
public interface PayChannelService {

    /**
     * 简化支付渠道:根据校区查询可用的支付渠道
     *
     * @param strIdDto
     * @return
     */
    List<PayChannelRespDto> simpleList(StrIdDto strIdDto);

    /**
     * 获取支付渠道
     *
     * @param corpId
     * @param channelId
     * @return
     */
    PayChannel getByCorpIdAndId(String corpId, Long channelId);

    /**
     * 初始化支付渠道类型
     * @param reqDto
     */
    void initPayChannelTypes(BizIdAndCorpIdDto reqDto);
}
