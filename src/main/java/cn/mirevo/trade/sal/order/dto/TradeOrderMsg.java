/*
 * Plain data holder with no logic that pairs one student's order (business line, company, course
 * SKU, price, time, creator) with a single trade record (number, type, channel, amount, time).
 * Lombok generates every accessor, so fields are read and written directly by callers.
 */
package cn.mirevo.trade.sal.order.dto;

import lombok.Data;

@Data
public class TradeOrderMsg {
    /**
     * 业务线id
     */
    private Long bizId;
    /**
     * 企业id
     */
    private String corpId;
    /**
     * 学员id
     */
    private Long userId;
    /**
     * 产品线编号
     */
    private String productLineNo;
    /**
     * 学员手机号
     */
    private String mobile;
    /**
     * 订单号
     */
    private String orderNo;

    /**
     * 订单价格
     */
    private Integer orderPrice;
    /**
     * 下单时间
     */
    private Long orderTime;
    /**
     * 课程编号
     */
    private String skuNo;
    /**
     * 课程名称
     */
    private String skuName;
    /**
     * 流水号
     */
    private String tradeNo;
    /**
     * 流水类型
     */
    private Integer tradeType;
    /**
     * 支付渠道
     */
    private String tradeChannel;
    /**
     * 流水价格
     */
    private Integer tradeAmount;
    /**
     * 流水时间
     */
    private Long tradeTime;
    /**
     * 订单创建者
     */
    private Long orderCreatorId;
}
