/*
 * Refund edit request made of the add-request fields plus the number of the refund being edited.
 */
package cn.mirevo.trade.sal.refund.dto.req;

import lombok.Data;

@Data
public class OrderRefundModReqDto extends OrderRefundAddReqDto {

    /**
     * 退款单编号
     */
    private String id;
}
