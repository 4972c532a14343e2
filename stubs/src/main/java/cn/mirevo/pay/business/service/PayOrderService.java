// Stand-in for the payment service client (cn.mirevo.pay.business): pay orders.
package cn.mirevo.pay.business.service;

import cn.mirevo.pay.business.dto.request.OrderCloseRequest;
import cn.mirevo.pay.business.dto.request.OrderQueryRequest;
import cn.mirevo.pay.business.dto.request.OrderRequest;
import cn.mirevo.pay.business.dto.response.BaseResponse;
import cn.mirevo.pay.business.dto.response.OrderCloseData;
import cn.mirevo.pay.business.dto.response.OrderData;
import cn.mirevo.pay.business.dto.response.OrderQueryData;

public interface PayOrderService {

    BaseResponse<OrderData> order(OrderRequest request);

    BaseResponse<OrderQueryData> queryOrder(OrderQueryRequest request);

    BaseResponse<OrderCloseData> closeOrder(OrderCloseRequest request);
}
