// Stand-in for the SCRM platform (com.kuaike.scrm): the identity verification status of an e-sign customer account.
package com.kuaike.scrm.common.service.dto.resp;

import lombok.Data;

@Data
public class CustomerVerifyStatusDto {

    private Long bizId;

    private String customerId;

    private Integer verifyStatus;
}
