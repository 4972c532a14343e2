// Stand-in for the CRM client (cn.mirevo.crm.common): leads.
package cn.mirevo.crm.common.service;

import cn.mirevo.crm.common.service.dto.req.CrmLeadsInfoReq;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsInfoResp;

public interface CrmLeadsService {

    boolean exists(CrmLeadsInfoReq req);

    CrmLeadsInfoResp addLeads(CrmLeadsReq req);

    void modStage(Long bizId, Long leadsId, Long stageId);
}
