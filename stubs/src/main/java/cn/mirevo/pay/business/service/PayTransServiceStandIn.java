// Stand-in for the payment service (cn.mirevo.pay.business): accepts transfers and keeps them pending; none succeeds, no records.
package cn.mirevo.pay.business.service;

import cn.mirevo.pay.business.dto.request.TransRequest;
import cn.mirevo.pay.business.dto.request.WsTransRecordListReq;
import cn.mirevo.pay.business.dto.response.BaseResponse;
import com.kuaike.common.utils.ApiResult;
import org.springframework.stereotype.Service;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Service
public class PayTransServiceStandIn implements PayTransService {

    private final List<TransRequest> pendingTransfers = new CopyOnWriteArrayList<>();

    /**
     * Accepted, pending: nothing is paid out.
     */
    @Override
    public BaseResponse<Void> trans(TransRequest request) {
        pendingTransfers.add(request);
        BaseResponse<Void> response = new BaseResponse<>();
        response.setSuccess(true);
        return response;
    }

    /**
     * No transfer has gone through, so the page is empty.
     */
    @Override
    public ApiResult getWsTransRecordList(WsTransRecordListReq request) {
        ApiResult result = new ApiResult();
        result.setData(new ArrayList<>());
        result.setPageDto(request.getPageDto());
        return result;
    }
}
