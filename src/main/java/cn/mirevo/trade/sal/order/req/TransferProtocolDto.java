/*
 * Request naming an origin and a new order number, both required by validateParams.
 */
package cn.mirevo.trade.sal.order.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class TransferProtocolDto {

    private String originOrderNo;

    private String newOrderNo;

    public void validateParams() {
        // Origin is checked first, so when both are blank only its IllegalArgumentException is
        // raised.
        Preconditions.checkArgument(StringUtils.isNoneBlank(originOrderNo), "源订单编号不能为空");
        Preconditions.checkArgument(StringUtils.isNoneBlank(newOrderNo), "新订单编号不能为空");
    }
}
