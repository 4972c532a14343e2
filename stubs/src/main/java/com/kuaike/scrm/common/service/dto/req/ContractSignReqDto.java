// Stand-in for the SCRM platform (com.kuaike.scrm): request for the signing address of an e-contract.
package com.kuaike.scrm.common.service.dto.req;

import lombok.Data;

@Data
public class ContractSignReqDto {

    private String contractId;

    private Long bizId;

    private String idNo;
}
