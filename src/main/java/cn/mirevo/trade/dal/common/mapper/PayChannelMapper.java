/*
 * Adds pay-channel statements to the generic PayChannel CRUD. Most are scoped by corpId, some by
 * bizId, and two take no tenant at all.
 */
package cn.mirevo.trade.dal.common.mapper;

import cn.mirevo.trade.dal.annotations.MapF2F;
import cn.mirevo.trade.dal.common.entity.PayChannel;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface PayChannelMapper extends Mapper<PayChannel> {

    /**
     * Inserts the starting set of channels for a bizId and corpId in one statement.
     */
    void insertInitPayChannelTypes(@Param("bizId") Long bizId, @Param("corpId") String corpId);

    PayChannel selectByCorpIdAndId(@Param("corpId") String corpId, @Param("channelId") Long channelId);

    List<PayChannel> selectIdAndNames(@Param("corpId") String corpId);

    Long selectIdByCorpIdAndName(@Param("corpId") String corpId, @Param("name") String name);

    @MapF2F
    Map<Long, String> selectNamesByIds(@Param("channelIds") Collection<Long> channelIds);

    /**
     * Has no parameters and runs across every corp. Returning a Set collapses any duplicate
     * corpIds.
     */
    Set<String> selectOpenWorkPayOnlineCorpIds();

    /**
     * Looks up by bizId and channelType instead of corpId, and returns one row, so that pair must
     * match at most one channel.
     */
    PayChannel selectPayByChannelType(@Param("bizId") Long bizId, @Param("channelType") Integer channelType);
}
