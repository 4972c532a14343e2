// Stand-in for the CRM client (cn.mirevo.crm.common): added leads.
package cn.mirevo.crm.common.service.dto.resp;

import lombok.Data;

@Data
public class CrmLeadsInfoResp {

    private Long id;

    private String corpId;

    private String mobile;

    private Long bizId;
}
