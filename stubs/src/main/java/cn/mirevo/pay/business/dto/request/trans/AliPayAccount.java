// Stand-in for the payment service client (cn.mirevo.pay.business): receiving account (Alipay or bank card) of a refund or transfer.
package cn.mirevo.pay.business.dto.request.trans;

import lombok.Data;

@Data
public class AliPayAccount {

    private String alipayAccountName;

    private String alipayAccountNo;

    private Integer accountType;

    private String bankCode;

    private String bankCardNo;

    private String bankCardName;
}
