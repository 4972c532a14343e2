// Stand-in for the CRM client (cn.mirevo.crm.common): keeps the leads it is sent (ids from its own counter) and their stages.
package cn.mirevo.crm.common.service;

import cn.mirevo.crm.common.service.dto.req.CrmLeadsInfoReq;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsInfoResp;
import org.springframework.stereotype.Service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Service
public class CrmLeadsServiceStandIn implements CrmLeadsService {

    /**
     * Started from the clock, so that runs against the same database do not reuse numbers.
     */
    private final AtomicLong lastLeadsId = new AtomicLong(System.currentTimeMillis());

    private final Map<String, Long> leadsIds = new ConcurrentHashMap<>();

    private final Map<Long, CrmLeadsReq> leads = new ConcurrentHashMap<>();

    private final Map<Long, Long> stageIds = new ConcurrentHashMap<>();

    @Override
    public boolean exists(CrmLeadsInfoReq req) {
        return leadsIds.containsKey(key(req.getCorpId(), req.getMobile()));
    }

    @Override
    public CrmLeadsInfoResp addLeads(CrmLeadsReq req) {
        Long id = lastLeadsId.incrementAndGet();
        leads.put(id, req);
        leadsIds.put(key(req.getCorpId(), req.getMobile()), id);
        CrmLeadsInfoResp resp = new CrmLeadsInfoResp();
        resp.setId(id);
        resp.setCorpId(req.getCorpId());
        resp.setMobile(req.getMobile());
        return resp;
    }

    @Override
    public void modStage(Long bizId, Long leadsId, Long stageId) {
        stageIds.put(leadsId, stageId);
    }

    private static String key(String corpId, String mobile) {
        return corpId + ":" + mobile;
    }
}
