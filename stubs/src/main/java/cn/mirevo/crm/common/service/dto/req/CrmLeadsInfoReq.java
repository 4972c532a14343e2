// Stand-in for the CRM client (cn.mirevo.crm.common): look-up of leads by mobile.
package cn.mirevo.crm.common.service.dto.req;

import lombok.Data;

@Data
public class CrmLeadsInfoReq {

    private String mobile;

    private String corpId;
}
