// Stand-in for the SCRM platform (com.kuaike.scrm): look-ups in the organisation tree.
package com.kuaike.scrm.common.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface NodeService {

    Map<Long, String> getNameByIds(Long bizId, Collection<Long> nodeIds);

    Map<Long, String> getFullNameByIds(Long bizId, List<Long> nodeIds);

    Map<Long, String> getOrgCodeByIds(Long bizId, Set<Long> nodeIds);

    String getOrgNameById(Long bizId, Long nodeId);

    Long getRootNodeId(Long bizId);
}
