// Stand-in for the SCRM platform (com.kuaike.scrm): its client of the Fadada e-sign cloud (sign tasks, contract quota).
package com.kuaike.scrm.common.utils;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

import com.fasc.open.api.v5_1.req.signtask.AddActorsTempInfo;

@Component
public class FadadaClient {

    /**
     * Sign tasks created, by the sign task id this stand-in assigned.
     */
    private final Map<String, List<AddActorsTempInfo>> signTasks = new ConcurrentHashMap<>();

    /**
     * Accepts the sign task and answers the id it assigned to it.
     */
    public String createSignTaskWithTemplate(String contractId, String templateName, String openCorpId,
                                             List<AddActorsTempInfo> actors) {
        String signTaskId = UUID.randomUUID().toString();
        signTasks.put(signTaskId, actors);
        return signTaskId;
    }

    /**
     * Remaining contract quota of the corp: none was bought through this stand-in.
     */
    public long getUsageAvailablenum(String corpId) {
        return 0L;
    }
}
