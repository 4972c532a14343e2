// Stand-in for the payment service client (cn.mirevo.pay.business): a pay app of a corp.
package cn.mirevo.pay.business.dto.response;

import lombok.Data;

@Data
public class PayAppResp {

    private String businessName;
}
