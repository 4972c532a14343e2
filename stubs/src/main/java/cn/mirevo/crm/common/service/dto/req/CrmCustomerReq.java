// Stand-in for the CRM client (cn.mirevo.crm.common): a customer to add.
package cn.mirevo.crm.common.service.dto.req;

import lombok.Data;

@Data
public class CrmCustomerReq {

    private Long bizId;

    private String corpId;

    private Long userId;

    private Integer gender;

    private String mobile;

    private String name;

    private String idNum;
}
