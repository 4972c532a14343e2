/*
 * Request to refuse a refund payment; validateParams throws IllegalArgumentException when the
 * refund number or the refusal reason is blank.
 */
package cn.mirevo.trade.sal.refund.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class RefusePaymentReqDto {

    private String refundNo;

    private String refuseReason;

    public void validateParams(){
        Preconditions.checkArgument(StringUtils.isNotBlank(refundNo),"退款单号不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(refuseReason),"拒绝原因不能为空");
    }
}
