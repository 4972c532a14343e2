// Stand-in for the payment service client (cn.mirevo.pay.business): request to create a pay order.
package cn.mirevo.pay.business.dto.request;

import cn.mirevo.pay.business.dto.vo.OrderHeaderDto;
import lombok.Data;

@Data
public class OrderRequest {

    private String requestId;

    private Integer channelType;

    private String appId;

    private String secret;

    private String totalAmount;

    private String subject;

    private OrderHeaderDto orderHeaderDto;

    private String params;

    private String sign;
}
