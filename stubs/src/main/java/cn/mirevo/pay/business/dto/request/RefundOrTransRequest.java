// Stand-in for the payment service client (cn.mirevo.pay.business): request to refund a payment or, failing that, transfer the amount.
package cn.mirevo.pay.business.dto.request;

import cn.mirevo.pay.business.dto.request.trans.AliPayAccount;
import lombok.Data;

@Data
public class RefundOrTransRequest {

    private String appId;

    private String secret;

    private String requestId;

    private String refundReason;

    private String bizRefundNum;

    private String payTransType;

    private AliPayAccount accountInfo;

    private String amount;

    private String bizOrderNum;

    private String corpId;

    private String sign;
}
