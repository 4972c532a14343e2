// Stand-in for the SCRM platform (com.kuaike.scrm): customer tags; none are known here.
package com.kuaike.scrm.common.service.impl;

import org.springframework.stereotype.Service;

import com.kuaike.scrm.common.service.ScrmTagService;

@Service
public class ScrmTagServiceStandIn implements ScrmTagService {

    @Override
    public String getTagIdByTagName(String corpId, String tagName) {
        return null;
    }
}
