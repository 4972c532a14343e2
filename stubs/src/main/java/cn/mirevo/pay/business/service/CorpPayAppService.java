// Stand-in for the payment service client (cn.mirevo.pay.business): pay apps of corps.
package cn.mirevo.pay.business.service;

import cn.mirevo.pay.business.dto.response.PayAppResp;

public interface CorpPayAppService {

    PayAppResp getPayAppByAppId(String appId);
}
