// Stand-in for the customer center client (cn.mirevo.customer.center): new refund state of an order of a customer.
package cn.mirevo.customer.center.dto.req.order;

import lombok.Data;

@Data
public class SetOrderRefundInfoReq {

    private Long bizId;

    private String source;

    private String productLineId;

    private String orderNo;

    private String refundNo;

    private Long refundAmount;

    private String refundStatus;
}
