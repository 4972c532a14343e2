// Stand-in for the SCRM platform (com.kuaike.scrm): WeCom tokens of the custom-built app; a corp has one only after a test's own authorise(corpId).
package com.kuaike.scrm.common.service.impl;

import org.springframework.stereotype.Service;

import com.kuaike.scrm.common.service.ScrmTokenService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Service
public class ScrmTokenServiceStandIn implements ScrmTokenService {

    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    @Override
    public String getCustomizedAccessToken(String corpId) {
        return corpId == null ? null : tokens.get(corpId);
    }

    /**
     * For tests only: the corp has authorised the custom-built app; answers its access token.
     */
    public String authorise(String corpId) {
        return tokens.computeIfAbsent(corpId, k -> "token-" + k);
    }
}
