// Stand-in for the payment service client (cn.mirevo.pay.business): the business order a pay order belongs to.
package cn.mirevo.pay.business.dto.vo;

import lombok.Data;

@Data
public class OrderHeaderDto {

    private String amount;

    private String bizOrderNum;
}
