// Stand-in for the SCRM platform (com.kuaike.scrm): look-ups of businesses (merchants) and their WeCom corps.
package com.kuaike.scrm.common.service;

import java.util.List;

import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;

public interface ScrmBizService {

    List<String> getAllCorpIds();

    BizSimpleDto getByCorpId(String corpId);

    BizSimpleDto getById(Long bizId);
}
