// Stand-in for the payment service client (cn.mirevo.pay.business): refunds.
package cn.mirevo.pay.business.service;

import cn.mirevo.pay.business.dto.request.RefundOrTransRequest;
import cn.mirevo.pay.business.dto.request.trans.TransTargetInfoReq;
import cn.mirevo.pay.business.dto.response.BaseResponse;

public interface PayRefundService {

    BaseResponse<Void> refundOrTrans(RefundOrTransRequest request);

    BaseResponse<Void> updateTransTargetInfo(TransTargetInfoReq request);
}
