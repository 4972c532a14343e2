// Stand-in for the CRM client (cn.mirevo.crm.common): leads to add.
package cn.mirevo.crm.common.service.dto.req;

import lombok.Data;

import java.util.List;

@Data
public class CrmLeadsReq {

    private String mobile;

    private String corpId;

    private String name;

    private Integer gender;

    private List<String> tagIds;

    private String sourceType;

    private String allocRule;

    private Integer allocTargetCustomerType;

    private Long allocUserId;

    private Long creatorId;
}
