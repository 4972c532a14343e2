// Stand-in for the customer center client (cn.mirevo.customer.center): orders of customers, their payments and refunds.
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.dto.req.order.OrderRecordReq;
import cn.mirevo.customer.center.dto.req.order.OrderReq;
import cn.mirevo.customer.center.dto.req.order.SetOrderPayStatusReq;
import cn.mirevo.customer.center.dto.req.order.SetOrderRefundInfoReq;

public interface CcCustomerOrderService {

    void addOrder(OrderReq req);

    void addOrderPayRecord(OrderRecordReq req);

    void setOrderPayStatus(SetOrderPayStatusReq req);

    void setOrderRefundInfo(SetOrderRefundInfoReq req);
}
