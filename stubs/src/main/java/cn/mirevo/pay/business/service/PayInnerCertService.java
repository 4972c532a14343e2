// Stand-in for the payment service client (cn.mirevo.pay.business): pay app of a corp.
package cn.mirevo.pay.business.service;

import cn.mirevo.pay.business.dto.response.BaseResponse;

public interface PayInnerCertService {

    BaseResponse<String> queryAppId(String corpId);
}
