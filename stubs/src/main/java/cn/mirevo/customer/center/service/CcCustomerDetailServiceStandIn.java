// Stand-in for the customer center client (cn.mirevo.customer.center): keeps the customer details it is sent.
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.dto.req.CustomerDetailReq;
import org.springframework.stereotype.Service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Service
public class CcCustomerDetailServiceStandIn implements CcCustomerDetailService {

    private final List<CustomerDetailReq> details = new CopyOnWriteArrayList<>();

    @Override
    public void add(CustomerDetailReq req) {
        details.add(req);
    }
}
