/*
 * Holds the source order number used to list its referral rewards; validate rejects a null or
 * blank value with IllegalArgumentException.
 */
package cn.mirevo.trade.sal.order.req;

import org.apache.commons.lang3.StringUtils;
import com.google.common.base.Preconditions;

import lombok.Data;

@Data
public class OrderAwardListReqDto {

    /**
     * 来源订单编号
     */
    private String fromOrderNo;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(fromOrderNo), "来源订单编号不能为空");
    }
}
