// Stand-in for the payment service (cn.mirevo.pay.business): knows no pay app.
package cn.mirevo.pay.business.service;

import cn.mirevo.pay.business.dto.response.PayAppResp;
import org.springframework.stereotype.Service;

@Service
public class CorpPayAppServiceStandIn implements CorpPayAppService {

    @Override
    public PayAppResp getPayAppByAppId(String appId) {
        return null;
    }
}
