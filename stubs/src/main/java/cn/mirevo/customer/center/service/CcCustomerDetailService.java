// Stand-in for the customer center client (cn.mirevo.customer.center): customer details.
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.dto.req.CustomerDetailReq;

public interface CcCustomerDetailService {

    void add(CustomerDetailReq req);
}
