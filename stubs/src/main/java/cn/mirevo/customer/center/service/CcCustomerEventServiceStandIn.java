// Stand-in for the customer center client (cn.mirevo.customer.center): keeps the customer events it is sent.
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.dto.req.CustomerEventReq;
import org.springframework.stereotype.Service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Service
public class CcCustomerEventServiceStandIn implements CcCustomerEventService {

    private final List<CustomerEventReq> events = new CopyOnWriteArrayList<>();

    @Override
    public void add(CustomerEventReq req) {
        events.add(req);
    }
}
