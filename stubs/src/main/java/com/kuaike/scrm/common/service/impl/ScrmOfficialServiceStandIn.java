// Stand-in for the SCRM platform (com.kuaike.scrm): the official account's JS-API configuration; no account is known here.
package com.kuaike.scrm.common.service.impl;

import org.springframework.stereotype.Service;

import com.kuaike.scrm.common.service.ScrmOfficialService;
import com.kuaike.scrm.common.service.dto.resp.JsApiCofnigData;

@Service
public class ScrmOfficialServiceStandIn implements ScrmOfficialService {

    @Override
    public JsApiCofnigData generateJsApiData(Long bizId, String url) {
        return null;
    }
}
