// Stand-in for the SCRM platform (com.kuaike.scrm): the organisation tree; no node names are known here, node codes
// only as recorded with addOrgCode.
package com.kuaike.scrm.common.service.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

import com.kuaike.scrm.common.service.NodeService;

@Service
public class NodeServiceStandIn implements NodeService {

    /**
     * bizId -> node id -> org code, as set up in the platform's organisation tree (a caller such as a test records them).
     */
    private final Map<Long, Map<Long, String>> orgCodes = new ConcurrentHashMap<>();

    /**
     * Records the org code of a node of a business.
     */
    public void addOrgCode(Long bizId, Long nodeId, String orgCode) {
        orgCodes.computeIfAbsent(bizId, k -> new ConcurrentHashMap<>()).put(nodeId, orgCode);
    }

    @Override
    public Map<Long, String> getNameByIds(Long bizId, Collection<Long> nodeIds) {
        return new HashMap<>();
    }

    @Override
    public Map<Long, String> getFullNameByIds(Long bizId, List<Long> nodeIds) {
        return new HashMap<>();
    }

    @Override
    public Map<Long, String> getOrgCodeByIds(Long bizId, Set<Long> nodeIds) {
        Map<Long, String> codes = new HashMap<>();
        Map<Long, String> known = orgCodes.getOrDefault(bizId, new HashMap<>());
        if (nodeIds != null) {
            nodeIds.stream().filter(known::containsKey).forEach(nodeId -> codes.put(nodeId, known.get(nodeId)));
        }
        return codes;
    }

    @Override
    public String getOrgNameById(Long bizId, Long nodeId) {
        return null;
    }

    @Override
    public Long getRootNodeId(Long bizId) {
        return null;
    }
}
