// Stand-in for the CRM client (cn.mirevo.crm.common): keeps the tags put on each leads.
package cn.mirevo.crm.common.service;

import cn.mirevo.crm.common.service.dto.req.CrmLeadsTagReq;
import org.springframework.stereotype.Service;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@Service
public class CrmLeadsTagServiceStandIn implements CrmLeadsTagService {

    private final Map<Long, List<String>> tags = new ConcurrentHashMap<>();

    @Override
    public void add(CrmLeadsTagReq req) {
        tags.computeIfAbsent(req.getLeadsId(), k -> new CopyOnWriteArrayList<>()).addAll(req.getTags());
    }
}
