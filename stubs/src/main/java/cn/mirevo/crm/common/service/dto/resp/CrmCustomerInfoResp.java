// Stand-in for the CRM client (cn.mirevo.crm.common): a customer.
package cn.mirevo.crm.common.service.dto.resp;

import lombok.Data;

@Data
public class CrmCustomerInfoResp {

    private String name;

    private String mobile;

    private Integer gender;

    private String idNum;
}
