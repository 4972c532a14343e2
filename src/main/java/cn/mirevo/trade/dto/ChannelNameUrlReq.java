package cn.mirevo.trade.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 支付渠道名称和回调地址
 */
@Data
public class ChannelNameUrlReq implements Serializable {

    /**
     * 支付渠道名称
     */
    private String name;

    /**
     * 回调地址
     */
    private String url;
}
