// Stand-in for the payment service (cn.mirevo.pay.business): accepts refund requests and keeps them pending; none succeeds.
package cn.mirevo.pay.business.service;

import cn.mirevo.pay.business.dto.request.RefundOrTransRequest;
import cn.mirevo.pay.business.dto.request.trans.TransTargetInfoReq;
import cn.mirevo.pay.business.dto.response.BaseResponse;
import org.springframework.stereotype.Service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Service
public class PayRefundServiceStandIn implements PayRefundService {

    private final List<RefundOrTransRequest> pendingRefunds = new CopyOnWriteArrayList<>();

    private final List<TransTargetInfoReq> accountChanges = new CopyOnWriteArrayList<>();

    /**
     * Accepted, pending: nothing is paid out.
     */
    @Override
    public BaseResponse<Void> refundOrTrans(RefundOrTransRequest request) {
        pendingRefunds.add(request);
        return accepted();
    }

    @Override
    public BaseResponse<Void> updateTransTargetInfo(TransTargetInfoReq request) {
        accountChanges.add(request);
        return accepted();
    }

    private static BaseResponse<Void> accepted() {
        BaseResponse<Void> response = new BaseResponse<>();
        response.setSuccess(true);
        return response;
    }
}
