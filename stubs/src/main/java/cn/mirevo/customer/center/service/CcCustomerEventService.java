// Stand-in for the customer center client (cn.mirevo.customer.center): events on customers.
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.dto.req.CustomerEventReq;

public interface CcCustomerEventService {

    void add(CustomerEventReq req);
}
