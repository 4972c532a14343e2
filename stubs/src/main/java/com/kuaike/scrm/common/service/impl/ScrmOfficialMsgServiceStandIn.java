// Stand-in for the SCRM platform (com.kuaike.scrm): official-account followers; none are known here.
package com.kuaike.scrm.common.service.impl;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import com.kuaike.scrm.common.service.ScrmOfficialMsgService;

@Service
public class ScrmOfficialMsgServiceStandIn implements ScrmOfficialMsgService {

    @Override
    public String queryUnionIdAppIdOpenId(String appId, String openId) {
        return null;
    }

    @Override
    public List<String> getExistUnionIds(List<String> unionIds) {
        return new ArrayList<>();
    }
}
