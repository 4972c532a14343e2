/*
 * Response row for one payment channel with its name, channel type and payment URL.
 */
package cn.mirevo.trade.sal.common.resp;

import lombok.Data;

@Data
public class PayChannelRespDto {

    private Long id;

    /**
     * 支付渠道名称
     */
    private String name;

    /**
     * 渠道类型
     */
    private Integer channelType;

    /**
     * 支付地址
     */
    private String url;
}
