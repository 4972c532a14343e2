// Stand-in for the payment service client (cn.mirevo.pay.business): an audit / transfer event of a refund or transfer (Kafka body, fastjson).
package cn.mirevo.pay.business.event;

import lombok.Data;

import java.util.Date;

@Data
public class PayEvent {

    private String eventType;

    private String body;

    private String uniqueId;

    private Date eventTime;
}
