// Stand-in for the payment service client (cn.mirevo.pay.business): result of querying a pay order.
package cn.mirevo.pay.business.dto.response;

import cn.mirevo.pay.business.status.OrderStatus;
import lombok.Data;

@Data
public class OrderQueryData {

    private OrderStatus orderStatus;
}
