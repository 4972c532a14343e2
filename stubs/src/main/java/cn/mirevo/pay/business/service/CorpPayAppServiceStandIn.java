// Stand-in for the payment service (cn.mirevo.pay.business): knows the pay apps recorded with addPayApp, no other.
package cn.mirevo.pay.business.service;

import cn.mirevo.pay.business.dto.response.PayAppResp;
import org.springframework.stereotype.Service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Service
public class CorpPayAppServiceStandIn implements CorpPayAppService {

    private final Map<String, PayAppResp> payApps = new ConcurrentHashMap<>();

    /**
     * Records a pay app opened in the payment service (its settings; a caller such as a test sets it up).
     */
    public void addPayApp(String appId, PayAppResp payApp) {
        payApps.put(appId, payApp);
    }

    @Override
    public PayAppResp getPayAppByAppId(String appId) {
        return appId == null ? null : payApps.get(appId);
    }
}
