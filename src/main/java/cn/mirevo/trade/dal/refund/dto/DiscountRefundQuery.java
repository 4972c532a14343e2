/*
 * Carries the filters and paging values for looking up discount refund records. Each field holds
 * one criterion, from single values such as refundNo to id sets such as studentIds.
 */
package cn.mirevo.trade.dal.refund.dto;

import java.util.Set;

import lombok.Data;

@Data
public class DiscountRefundQuery {
    /**
     * 商序号query
     */
    private String corpId;

    /**
     * 取消订单号query
     */
    private String refundNo;

    /**
     * 营收单号query
     */
    private String orderForDiscountNo;

    /**
     * 审批状态query
     */
    private Integer approveStatus;

    /**
     * 退款状态query
     */
    private Integer paymentStatus;

    /**
     * 学生id query
     */
    private Set<Long> studentIds;

    /**
     * 跳过的条数
     */
    private Integer offset;

    /**
     * 最大值
     */
    private Integer limit;

    /**
     * 用户id(操作人)
     */
    private Set<Long> manageUserIds;

    /**
     * 优惠id
     */
    private Set<Long> discountIds;

    /**
     * 操作人业务线
     */
    private String bizUnitCode;

    /**
     * 实际过滤的业务线code
     */
    private Set<String> bizUnitCodes;
}
