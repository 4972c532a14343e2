// Stand-in for the SCRM platform (com.kuaike.scrm): WeCom tokens of the custom-built app; no corp has authorised it here.
package com.kuaike.scrm.common.service.impl;

import org.springframework.stereotype.Service;

import com.kuaike.scrm.common.service.ScrmTokenService;

@Service
public class ScrmTokenServiceStandIn implements ScrmTokenService {

    @Override
    public String getCustomizedAccessToken(String corpId) {
        return null;
    }
}
