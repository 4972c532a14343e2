// Stand-in for the payment service client (cn.mirevo.pay.business): request to change the receiving account of a transfer.
package cn.mirevo.pay.business.dto.request.trans;

import lombok.Data;

@Data
public class TransTargetInfoReq {

    private String appId;

    private String secret;

    private String requestId;

    private String bizOrderNum;

    private String bizTransNum;

    private String payTransType;

    private AliPayAccount accountInfo;

    private String usageType;

    private String sign;
}
