// Stand-in for the SCRM platform (com.kuaike.scrm): customer tags of a WeCom corp.
package com.kuaike.scrm.common.service;

public interface ScrmTagService {

    String getTagIdByTagName(String corpId, String tagName);
}
