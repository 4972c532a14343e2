/*
 * Holds the order number, payment id and new collection time for a request to change when an
 * order's payment was received.
 */
package cn.mirevo.trade.sal.order.req;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 修改收费时间
 *
 */

@Data
public class ModPayTimeReqDto {

    /**
     * 订单唯一标识
     */
    private String orderNo;
    /**
     * 支付id
     */
    private Long payId;

    /**
     * 收款时间
     */
    private Date payTime;


    /**
     * Throws IllegalArgumentException at the first missing field, checked in the order orderNo,
     * payId, then payTime, so later fields are not checked; an orderNo of only whitespace counts
     * as missing.
     */
    public void validateParams(){
        Preconditions.checkArgument(StringUtils.isNotBlank(orderNo),"订单唯一标识不能为空");
        Preconditions.checkArgument(Objects.nonNull(payId),"支付Id不能为空");
        Preconditions.checkArgument(Objects.nonNull(payTime),"收款时间不能为空");
    }
}
