// Stand-in for the SCRM platform (com.kuaike.scrm): names of administrative areas.
package com.kuaike.scrm.common.service;

import java.util.List;
import java.util.Map;

public interface AreaService {

    String getFullName(String areaId);

    Map<String, String> getFullNames(List<String> areaIds);
}
