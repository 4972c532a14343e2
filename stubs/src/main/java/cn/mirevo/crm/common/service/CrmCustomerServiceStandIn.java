// Stand-in for the CRM client (cn.mirevo.crm.common): keeps the customers it is sent and finds them by biz and mobile.
package cn.mirevo.crm.common.service;

import cn.mirevo.crm.common.service.dto.req.CrmCustomerReq;
import cn.mirevo.crm.common.service.dto.resp.CrmCustomerInfoResp;
import org.springframework.stereotype.Service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Service
public class CrmCustomerServiceStandIn implements CrmCustomerService {

    private final Map<String, CrmCustomerReq> customers = new ConcurrentHashMap<>();

    @Override
    public CrmCustomerInfoResp getByMobile(Long bizId, String mobile) {
        CrmCustomerReq customer = customers.get(key(bizId, mobile));
        if (customer == null) {
            return null;
        }
        CrmCustomerInfoResp resp = new CrmCustomerInfoResp();
        resp.setName(customer.getName());
        resp.setMobile(customer.getMobile());
        resp.setGender(customer.getGender());
        resp.setIdNum(customer.getIdNum());
        return resp;
    }

    @Override
    public boolean add(CrmCustomerReq req) {
        customers.put(key(req.getBizId(), req.getMobile()), req);
        return true;
    }

    private static String key(Long bizId, String mobile) {
        return bizId + ":" + mobile;
    }
}
