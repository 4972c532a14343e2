// Stand-in for the payment service client (cn.mirevo.pay.business): request to close a pay order.
package cn.mirevo.pay.business.dto.request;

import lombok.Data;

@Data
public class OrderCloseRequest {

    private String orderNum;

    private String requestId;

    private String appId;

    private String secret;

    private String sign;
}
