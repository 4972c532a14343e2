/*
 * Request naming a business, an organization, its list of ChannelNameUrlReq entries, the operator
 * and a company tag. validateParams checks the fields in declaration order, and Guava's
 * checkArgument throws IllegalArgumentException carrying the message of the first failed check.
 */
package cn.mirevo.trade.dto;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class OrgPayChannelReqDto implements Serializable {
    /**
     * 业务id
     */
    private Long bizId;

    /**
     * 组织id
     */
    private Long orgId;

    /**
     * 支付渠道名称和回调地址
     */
    private List<ChannelNameUrlReq> channelNameUrlReqList;

    /**
     * 操作用户id
     */
    private Long operatorId;

    /**
     * 公司标签
     */
    private String companyTag;

    public void validateParams(){
        Preconditions.checkArgument(bizId != null, "bizId不能为空");
        Preconditions.checkArgument(orgId != null, "orgId不能为空");
        // Only null is rejected, so an empty list passes, whereas companyTag below also refuses
        // empty or whitespace-only text.
        Preconditions.checkArgument(channelNameUrlReqList != null, "channelNameUrlReqList不能为空");
        Preconditions.checkArgument(operatorId != null, "operatorId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(companyTag), "companyTag不能为空");
    }
}
