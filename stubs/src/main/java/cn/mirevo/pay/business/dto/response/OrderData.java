// Stand-in for the payment service client (cn.mirevo.pay.business): a created pay order.
package cn.mirevo.pay.business.dto.response;

import lombok.Data;

import java.util.Map;

@Data
public class OrderData {

    private String orderNum;

    private String outOrderNum;

    private String jumpUrl;

    private Map<String, Object> extraData;
}
