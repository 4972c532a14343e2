/*
 * Request for linking an order to an origin order number.
 */
package cn.mirevo.trade.sal.order.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class RelateOriginOrderReqDto {

    private String orderNo;

    private String originOrderNo;

    /**
     * Only orderNo must be non-blank, and a blank one raises IllegalArgumentException;
     * originOrderNo may be empty.
     */
    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNoneBlank(orderNo), "主订单编号不能为空");
    }

}
