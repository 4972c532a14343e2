/*
 * Holds the order number, payment id and new payment channel id for a request to change how an
 * order's payment is collected.
 */
package cn.mirevo.trade.sal.order.req;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 修改收款方式
 *
 */

@Data
public class ModPayChannelReqDto {

    /**
     * 订单唯一标识
     */
    private String orderNo;
    /**
     * 支付id
     */
    private Long payId;

    /**
     * 支付方式ID
     */
    private Long payChannelId;


    /**
     * Throws IllegalArgumentException at the first missing field, checked in the order orderNo,
     * payId, then payChannelId, so later fields are not checked; an orderNo of only whitespace
     * counts as missing.
     */
    public void validateParams(){
        Preconditions.checkArgument(StringUtils.isNotBlank(orderNo),"订单唯一标识不能为空");
        Preconditions.checkArgument(Objects.nonNull(payId),"支付Id不能为空");
        Preconditions.checkArgument(Objects.nonNull(payChannelId),"支付方式不能为空");
    }
}
