// Stand-in for the payment service client (cn.mirevo.pay.business): paid / refunded / transferred message (Kafka body, fastjson).
package cn.mirevo.pay.business.dto.vo;

import lombok.Data;

@Data
public class PayMessageDto {

    private String orderNum;

    private String bizRefundNum;

    private String bizTransNum;

    private String body;

    private String uniqueId;
}
