// Stand-in for the customer center client (cn.mirevo.customer.center): keeps the orders, payments and status changes it is sent.
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.dto.req.order.OrderRecordReq;
import cn.mirevo.customer.center.dto.req.order.OrderReq;
import cn.mirevo.customer.center.dto.req.order.SetOrderPayStatusReq;
import cn.mirevo.customer.center.dto.req.order.SetOrderRefundInfoReq;
import org.springframework.stereotype.Service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Service
public class CcCustomerOrderServiceStandIn implements CcCustomerOrderService {

    private final List<OrderReq> orders = new CopyOnWriteArrayList<>();

    private final List<OrderRecordReq> payRecords = new CopyOnWriteArrayList<>();

    private final List<SetOrderPayStatusReq> payStatuses = new CopyOnWriteArrayList<>();

    private final List<SetOrderRefundInfoReq> refundInfos = new CopyOnWriteArrayList<>();

    @Override
    public void addOrder(OrderReq req) {
        orders.add(req);
    }

    @Override
    public void addOrderPayRecord(OrderRecordReq req) {
        payRecords.add(req);
    }

    @Override
    public void setOrderPayStatus(SetOrderPayStatusReq req) {
        payStatuses.add(req);
    }

    @Override
    public void setOrderRefundInfo(SetOrderRefundInfoReq req) {
        refundInfos.add(req);
    }
}
