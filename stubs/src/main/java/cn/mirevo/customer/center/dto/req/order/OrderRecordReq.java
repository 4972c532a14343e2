// Stand-in for the customer center client (cn.mirevo.customer.center): a payment on an order of a customer.
package cn.mirevo.customer.center.dto.req.order;

import lombok.Data;

import java.util.Date;

@Data
public class OrderRecordReq {

    private Long bizId;

    private String source;

    private String productLineId;

    private String orderNo;

    private String payNo;

    private Integer channelType;

    private Long payAmount;

    private Date payTime;
}
