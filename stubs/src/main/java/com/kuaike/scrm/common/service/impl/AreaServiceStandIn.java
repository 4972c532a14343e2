// Stand-in for the SCRM platform (com.kuaike.scrm): administrative areas; no area names are known here.
package com.kuaike.scrm.common.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

import com.kuaike.scrm.common.service.AreaService;

@Service
public class AreaServiceStandIn implements AreaService {

    @Override
    public String getFullName(String areaId) {
        return null;
    }

    @Override
    public Map<String, String> getFullNames(List<String> areaIds) {
        return new HashMap<>();
    }
}
