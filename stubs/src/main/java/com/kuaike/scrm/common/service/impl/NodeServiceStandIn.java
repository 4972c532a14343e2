// Stand-in for the SCRM platform (com.kuaike.scrm): the organisation tree; knows only the nodes a caller added (addNode),
// each directly under the business's root node when one was added (addRootNode).
package com.kuaike.scrm.common.service.impl;

import java.util.Collection;
import java.util.Collections;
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
     * bizId -> nodeId -> {name, code} of the nodes added by a caller (a test, a setup script).
     */
    private final Map<Long, Map<Long, String[]>> nodes = new ConcurrentHashMap<>();

    /**
     * bizId -> id of the root node (the head office) added by a caller.
     */
    private final Map<Long, Long> rootNodeIds = new ConcurrentHashMap<>();

    /**
     * Adds an organisation node (e.g. a branch school) with its name and code.
     */
    public void addNode(Long bizId, Long nodeId, String name, String code) {
        nodes.computeIfAbsent(bizId, k -> new ConcurrentHashMap<>()).put(nodeId, new String[] {name, code});
    }

    /**
     * Adds the business's root node (the head office), above the nodes added with addNode.
     */
    public void addRootNode(Long bizId, Long nodeId, String name, String code) {
        addNode(bizId, nodeId, name, code);
        rootNodeIds.put(bizId, nodeId);
    }

    private Map<Long, String> lookUp(Long bizId, Collection<Long> nodeIds, int index) {
        Map<Long, String> result = new HashMap<>();
        Map<Long, String[]> known = nodes.get(bizId);
        if (known != null && nodeIds != null) {
            for (Long nodeId : nodeIds) {
                String[] node = nodeId == null ? null : known.get(nodeId);
                if (node != null && node[index] != null) {
                    result.put(nodeId, node[index]);
                }
            }
        }
        return result;
    }

    @Override
    public Map<Long, String> getNameByIds(Long bizId, Collection<Long> nodeIds) {
        return lookUp(bizId, nodeIds, 0);
    }

    @Override
    public Map<Long, String> getFullNameByIds(Long bizId, List<Long> nodeIds) {
        Map<Long, String> fullNames = getNameByIds(bizId, nodeIds);
        Long rootNodeId = getRootNodeId(bizId);
        String rootName = rootNodeId == null ? null : getOrgNameById(bizId, rootNodeId);
        if (rootName != null) {
            fullNames.replaceAll((nodeId, name) -> rootNodeId.equals(nodeId) ? name : rootName + "/" + name);
        }
        return fullNames;
    }

    @Override
    public Map<Long, String> getOrgCodeByIds(Long bizId, Set<Long> nodeIds) {
        return lookUp(bizId, nodeIds, 1);
    }

    @Override
    public String getOrgNameById(Long bizId, Long nodeId) {
        return lookUp(bizId, Collections.singleton(nodeId), 0).get(nodeId);
    }

    @Override
    public Long getRootNodeId(Long bizId) {
        return bizId == null ? null : rootNodeIds.get(bizId);
    }
}
