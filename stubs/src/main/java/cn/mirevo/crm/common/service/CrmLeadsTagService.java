// Stand-in for the CRM client (cn.mirevo.crm.common): tags on leads.
package cn.mirevo.crm.common.service;

import cn.mirevo.crm.common.service.dto.req.CrmLeadsTagReq;

public interface CrmLeadsTagService {

    void add(CrmLeadsTagReq req);
}
