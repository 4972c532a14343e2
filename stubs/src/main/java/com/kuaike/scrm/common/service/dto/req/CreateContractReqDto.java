// Stand-in for the SCRM platform (com.kuaike.scrm): request to create an e-contract (field names spelled as the callers use them).
package com.kuaike.scrm.common.service.dto.req;

import java.util.Map;

import lombok.Data;

@Data
public class CreateContractReqDto {

    private Long bizId;

    private String corpId;

    private Long userId;

    private Integer contractType;

    private String originContractId;

    private String personalCustomerId;

    private String templateId;

    private String idNo;

    private String customerName;

    private Integer businessDateType;

    private Long businessDateId;

    private String businessDataNo;

    private Map<String, Object> params;
}
