// Stand-in for the payment service client (cn.mirevo.pay.business): request to query a pay order.
package cn.mirevo.pay.business.dto.request;

import lombok.Data;

@Data
public class OrderQueryRequest {

    private String appId;

    private String secret;

    private String requestId;

    private String orderNum;

    private String sign;
}
