// Stand-in for the CRM client (cn.mirevo.crm.common): tags to put on leads.
package cn.mirevo.crm.common.service.dto.req;

import lombok.Data;

import java.util.List;

@Data
public class CrmLeadsTagReq {

    private Long bizId;

    private String corpId;

    private Long leadsId;

    private List<String> tags;
}
