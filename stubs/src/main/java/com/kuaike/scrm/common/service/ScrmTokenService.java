// Stand-in for the SCRM platform (com.kuaike.scrm): WeCom access tokens of the custom-built app.
package com.kuaike.scrm.common.service;

public interface ScrmTokenService {

    String getCustomizedAccessToken(String corpId);
}
