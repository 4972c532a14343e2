/*
 * Carries an order number and the reason for abandoning its contract; validateParams requires both
 * to be non-blank, not merely non-null.
 */
package cn.mirevo.trade.sal.order.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class AbandonContractReqDto {

    /**
     * 订单编号
     */
    private String id;

    /**
     * 废除原因
     */
    private String abandonReason;

    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "订单编号不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(abandonReason), "废除原因不能为空");
    }
}
