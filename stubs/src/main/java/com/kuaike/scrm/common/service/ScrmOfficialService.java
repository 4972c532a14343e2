// Stand-in for the SCRM platform (com.kuaike.scrm): the official account's JS-API configuration.
package com.kuaike.scrm.common.service;

import com.kuaike.scrm.common.service.dto.resp.JsApiCofnigData;

public interface ScrmOfficialService {

    JsApiCofnigData generateJsApiData(Long bizId, String url);
}
