// Stand-in for the payment service client (cn.mirevo.pay.business): request to transfer money to an account.
package cn.mirevo.pay.business.dto.request;

import cn.mirevo.pay.business.dto.request.trans.AliPayAccount;
import lombok.Data;

@Data
public class TransRequest {

    private String appId;

    private String secret;

    private String refundReason;

    private String requestId;

    private String amount;

    private String bizOrderNum;

    private String payTransType;

    private AliPayAccount accountInfo;

    private String bizTransNum;

    private String corpId;

    private String usageType;

    private String sign;
}
