// Stand-in for the payment service client (cn.mirevo.pay.business): result of closing a pay order.
package cn.mirevo.pay.business.dto.response;

import cn.mirevo.pay.business.status.OrderStatus;
import lombok.Data;

@Data
public class OrderCloseData {

    private OrderStatus orderStatus;
}
