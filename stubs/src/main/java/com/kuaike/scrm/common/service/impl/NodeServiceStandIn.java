// Stand-in for the SCRM platform (com.kuaike.scrm): the organisation tree; no node names or codes are known here.
package com.kuaike.scrm.common.service.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

import com.kuaike.scrm.common.service.NodeService;

@Service
public class NodeServiceStandIn implements NodeService {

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
        return new HashMap<>();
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
