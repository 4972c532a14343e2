/*
 * Groups a refund number with maximum pay and refund amounts, with Lombok accessors.
 */
package cn.mirevo.trade.sal.adjust.dto.resp;

import lombok.Data;

@Data
public class AdjustAmountRspDto {

    private String refundNo;

    private Long maxPayAmount;

    private Long maxRefundAmount;

}
