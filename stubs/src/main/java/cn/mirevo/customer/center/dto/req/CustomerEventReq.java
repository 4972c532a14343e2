// Stand-in for the customer center client (cn.mirevo.customer.center): an event on a customer (mobile added, contract, order, payment, refund).
package cn.mirevo.customer.center.dto.req;

import cn.mirevo.customer.center.dto.req.event.EventData;
import lombok.Data;

import java.util.Date;

@Data
public class CustomerEventReq {

    private Long bizId;

    private String productLineId;

    private String source;

    private Long userId;

    private String weworkUserNum;

    private String customerNum;

    private String eventType;

    private Date eventTime;

    private EventData eventData;
}
