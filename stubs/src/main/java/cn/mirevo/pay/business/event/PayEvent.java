// Stand-in for the payment service client (cn.mirevo.pay.business): an audit / transfer event of a refund or transfer (Kafka body, fastjson).
package cn.mirevo.pay.business.event;

import lombok.Data;

import java.util.Date;

@Data
public class PayEvent {

    private String eventType;

    /**
     * Business number of the refund (Refund* events) or of the transfer (Trans* events): mark + number, as sent in
     * RefundOrTransRequest.bizRefundNum / TransRequest.bizTransNum (same pair as PayMessageDto).
     */
    private String bizRefundNum;

    private String bizTransNum;

    private String body;

    private String uniqueId;

    private Date eventTime;
}
