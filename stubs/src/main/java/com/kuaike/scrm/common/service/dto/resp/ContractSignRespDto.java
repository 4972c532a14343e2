// Stand-in for the SCRM platform (com.kuaike.scrm): the signing address of an e-contract.
package com.kuaike.scrm.common.service.dto.resp;

import java.util.Date;

import lombok.Data;

@Data
public class ContractSignRespDto {

    private String signUrl;

    private Date signUrlCreateTime;
}
