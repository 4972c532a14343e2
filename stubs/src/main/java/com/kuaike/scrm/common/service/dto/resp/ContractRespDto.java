// Stand-in for the SCRM platform (com.kuaike.scrm): a created e-contract.
package com.kuaike.scrm.common.service.dto.resp;

import java.util.Date;

import lombok.Data;

@Data
public class ContractRespDto {

    private String contractId;

    private String downloadUrl;

    private String viewUrl;

    private String fddSignUrl;

    private Date signUrlCreateTime;
}
