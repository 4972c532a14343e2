// Stand-in for the SCRM platform (com.kuaike.scrm): followers of the official account.
package com.kuaike.scrm.common.service;

import java.util.List;

public interface ScrmOfficialMsgService {

    String queryUnionIdAppIdOpenId(String appId, String openId);

    List<String> getExistUnionIds(List<String> unionIds);
}
