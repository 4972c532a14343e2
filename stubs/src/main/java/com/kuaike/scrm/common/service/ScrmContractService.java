// Stand-in for the SCRM platform (com.kuaike.scrm): e-contracts (e-sign accounts, contracts, signing addresses).
package com.kuaike.scrm.common.service;

import java.util.Set;

import com.kuaike.scrm.common.service.dto.req.ContractSignReqDto;
import com.kuaike.scrm.common.service.dto.req.CreateContractReqDto;
import com.kuaike.scrm.common.service.dto.resp.ContractRespDto;
import com.kuaike.scrm.common.service.dto.resp.ContractSignRespDto;

public interface ScrmContractService {

    String registerCustomerAccount(Long bizId, String corpId, String fddOpenId);

    ContractRespDto createContract(CreateContractReqDto reqDto);

    ContractSignRespDto getContractSignUrl(ContractSignReqDto reqDto);

    Set<String> getTemplateKeys(Long bizId, String corpId, String templateId, Integer type);

    void transferContract(Long bizId, String contractId, String newOrderNo, Long orderId);

    void abandonContract(Long bizId, String contractId);

    boolean isOpenedContract(Long bizId);

    boolean isCorpAutoSignAuthorized(Long bizId);
}
