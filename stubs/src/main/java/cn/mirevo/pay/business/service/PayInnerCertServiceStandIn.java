// Stand-in for the payment service (cn.mirevo.pay.business): no corp has opened a pay app here.
package cn.mirevo.pay.business.service;

import cn.mirevo.pay.business.dto.response.BaseResponse;
import org.springframework.stereotype.Service;

@Service
public class PayInnerCertServiceStandIn implements PayInnerCertService {

    /**
     * Answers without an appId: the corp has not opened the payment service.
     */
    @Override
    public BaseResponse<String> queryAppId(String corpId) {
        BaseResponse<String> response = new BaseResponse<>();
        response.setSuccess(true);
        return response;
    }
}
