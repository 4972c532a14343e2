// Stand-in for the SCRM platform (com.kuaike.scrm): a status change of an e-contract (signTime as "yyyy-MM-dd HH:mm:ss").
package com.kuaike.scrm.common.service.dto.resp;

import lombok.Data;

@Data
public class ContractStatusDto {

    private Long bizId;

    private String contractId;

    private Integer status;

    private Integer corpSignStatus;

    private Integer personalSignStatus;

    private Integer isArchived;

    private String signTime;
}
