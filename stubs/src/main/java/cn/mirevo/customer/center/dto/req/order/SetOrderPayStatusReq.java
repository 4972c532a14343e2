// Stand-in for the customer center client (cn.mirevo.customer.center): new pay status of an order of a customer.
package cn.mirevo.customer.center.dto.req.order;

import lombok.Data;

@Data
public class SetOrderPayStatusReq {

    private Long bizId;

    private String source;

    private String productLineId;

    private String orderNo;

    private Long paidAmount;

    private String payStatus;
}
