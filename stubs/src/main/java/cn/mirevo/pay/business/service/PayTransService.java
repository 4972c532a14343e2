// Stand-in for the payment service client (cn.mirevo.pay.business): transfers and their bank records.
package cn.mirevo.pay.business.service;

import cn.mirevo.pay.business.dto.request.TransRequest;
import cn.mirevo.pay.business.dto.request.WsTransRecordListReq;
import cn.mirevo.pay.business.dto.response.BaseResponse;
import com.kuaike.common.utils.ApiResult;

public interface PayTransService {

    BaseResponse<Void> trans(TransRequest request);

    ApiResult getWsTransRecordList(WsTransRecordListReq request);
}
