/*
 * Serves pay-channel data for the current corporation: a simple channel list with the URL
 * configured for an organisation node, a lookup by corporation and id, and seeding of default
 * channel types. In the list, the node is the sign node of an order when an order number is
 * passed, and otherwise the root node of the user's business.
 */
package cn.mirevo.trade.sal.common.service.impl;

import cn.mirevo.trade.common.dto.StrIdDto;
import cn.mirevo.trade.dal.common.entity.PayChannel;
import cn.mirevo.trade.dal.common.mapper.OrgPayChannelMapper;
import cn.mirevo.trade.dal.common.mapper.PayChannelMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.sal.common.req.BizIdAndCorpIdDto;
import cn.mirevo.trade.sal.common.resp.PayChannelRespDto;
import cn.mirevo.trade.sal.common.service.PayChannelService;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PayChannelServiceImpl implements PayChannelService {


    private static final Logger log = LoggerFactory.getLogger(PayChannelServiceImpl.class);

    @Autowired
    private PayChannelMapper payChannelMapper;
    @Resource
    private OrderMapper orderMapper;
    @Resource
    private OrgPayChannelMapper orgPayChannelMapper;
    @Resource
    private NodeService nodeService;

    @Override
    public List<PayChannelRespDto> simpleList(StrIdDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("simpleList, operatorId:{}", userInfo.getId());

        List<PayChannel> payChannels = payChannelMapper.selectIdAndNames(userInfo.getCorpId());

        Long signNodeId;
        // A non-blank id in the request is read as an order number. A null request or a blank id
        // falls back to the root node of the caller's business.
        if (Objects.nonNull(reqDto) && StringUtils.isNotBlank(reqDto.getId())) {
            signNodeId = orderMapper.querySignNodeIdByOrderNo(reqDto.getId());
        } else {
            signNodeId = nodeService.getRootNodeId(userInfo.getBizId());
        }

        // Starts as an empty map, so channels get no url when no node id is found. The mapper
        // result replaces it only when a node id exists.
        Map<Long, String> payChannelId2UrlMap = Maps.newConcurrentMap();
        if (signNodeId != null) {
            payChannelId2UrlMap = orgPayChannelMapper.queryPayChannelIdAndUrlByOrgId(signNodeId);
        }

        List<PayChannelRespDto> respDtos = Lists.newArrayList();
        for (PayChannel payChannel : payChannels) {
            PayChannelRespDto payChannelRespDto = new PayChannelRespDto();
            respDtos.add(payChannelRespDto);
            payChannelRespDto.setId(payChannel.getId());
            payChannelRespDto.setName(payChannel.getName());
            payChannelRespDto.setChannelType(payChannel.getChannelType());
            // MapUtils.isNotEmpty is also false for null, so a null mapper result leaves every url
            // unset. Channels missing from a non-empty map get a null url.
            if (MapUtils.isNotEmpty(payChannelId2UrlMap)) {
                payChannelRespDto.setUrl(payChannelId2UrlMap.get(payChannel.getId()));
            }
        }

        return respDtos;
    }

    /**
     * Both corpId and channelId go to the query, so the channel id alone does not select a channel
     * across corporations.
     */
    @Override
    public PayChannel getByCorpIdAndId(String corpId, Long channelId) {
        log.info("getByCorpIdAndId,corpId:{}, channelId:{}", corpId, channelId);
        return payChannelMapper.selectByCorpIdAndId(corpId, channelId);
    }

    /**
     * Passes the request's bizId and corpId to a single mapper insert. No check for existing
     * channel types is made here.
     */
    @Override
    public void initPayChannelTypes(BizIdAndCorpIdDto reqDto) {
        log.info("initPayChannelTypes,params:{}", reqDto);
        payChannelMapper.insertInitPayChannelTypes(reqDto.getBizId(), reqDto.getCorpId());
    }

}
