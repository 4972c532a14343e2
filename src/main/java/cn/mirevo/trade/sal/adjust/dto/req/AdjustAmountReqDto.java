/*
 * Request carrying only a refund number; validateParams rejects a null, empty or whitespace-only
 * value.
 */
package cn.mirevo.trade.sal.adjust.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class AdjustAmountReqDto {
    /**
     * 退款单号
     */
    private String refundNo;

    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(refundNo), "退款单号不能为空");
    }
}
