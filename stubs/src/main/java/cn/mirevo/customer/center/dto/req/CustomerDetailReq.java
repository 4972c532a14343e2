// Stand-in for the customer center client (cn.mirevo.customer.center): details of a customer.
package cn.mirevo.customer.center.dto.req;

import lombok.Data;

@Data
public class CustomerDetailReq {

    private String name;

    private String customerNum;

    private String source;

    private Long bizId;
}
