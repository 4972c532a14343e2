// Stand-in for the CRM client (cn.mirevo.crm.common): customers.
package cn.mirevo.crm.common.service;

import cn.mirevo.crm.common.service.dto.req.CrmCustomerReq;
import cn.mirevo.crm.common.service.dto.resp.CrmCustomerInfoResp;

public interface CrmCustomerService {

    CrmCustomerInfoResp getByMobile(Long bizId, String mobile);

    boolean add(CrmCustomerReq req);
}
