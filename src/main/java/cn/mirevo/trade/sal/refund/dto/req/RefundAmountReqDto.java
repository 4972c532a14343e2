/*
 * Request to compute the refund amount of an order; validateParams throws IllegalArgumentException
 * if the order number is blank or the refund type is missing or unknown.
 */
package cn.mirevo.trade.sal.refund.dto.req;

import cn.mirevo.trade.common.enums.RefundTypeEnum;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class RefundAmountReqDto {


    private String orderNo;

    private Integer refundType;

    /**
     * 退款协议id
     */
    private Long protocolRuleId;
    public void validateParams(){
        Preconditions.checkArgument(StringUtils.isNotBlank(orderNo),"订单编号不能为空");
        Preconditions.checkArgument(Objects.nonNull(refundType),"退款类型不能为空");
        // A null result means the code matches no RefundTypeEnum value, which the next check
        // rejects.
        RefundTypeEnum refundTypeEnum = RefundTypeEnum.get(refundType);
        Preconditions.checkArgument(Objects.nonNull(refundTypeEnum),"退款类型值不合法");
    }
}
