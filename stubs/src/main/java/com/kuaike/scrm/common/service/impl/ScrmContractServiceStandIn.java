// Stand-in for the SCRM platform (com.kuaike.scrm): e-contracts, kept in memory; no business has e-contracts opened here.
package com.kuaike.scrm.common.service.impl;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Service;

import com.kuaike.scrm.common.service.ScrmContractService;
import com.kuaike.scrm.common.service.dto.req.ContractSignReqDto;
import com.kuaike.scrm.common.service.dto.req.CreateContractReqDto;
import com.kuaike.scrm.common.service.dto.resp.ContractRespDto;
import com.kuaike.scrm.common.service.dto.resp.ContractSignRespDto;

@Service
public class ScrmContractServiceStandIn implements ScrmContractService {

    /**
     * E-sign customer ids this stand-in assigned, to the open id they were registered with.
     */
    private final Map<String, String> customerAccounts = new ConcurrentHashMap<>();

    /**
     * Contracts, by the contract id this stand-in assigned.
     */
    private final Map<String, CreateContractReqDto> contracts = new ConcurrentHashMap<>();

    private final List<ContractSignReqDto> signUrlRequests = new CopyOnWriteArrayList<>();

    private final Set<String> abandonedContractIds = ConcurrentHashMap.newKeySet();

    /**
     * Field names of the contract templates, by business and template type, as the platform's admin named them.
     */
    private final Map<String, Set<String>> templateKeys = new ConcurrentHashMap<>();

    @Override
    public String registerCustomerAccount(Long bizId, String corpId, String fddOpenId) {
        String customerId = UUID.randomUUID().toString();
        customerAccounts.put(customerId, fddOpenId);
        return customerId;
    }

    /**
     * Accepts the contract and answers the id it assigned, with its signing address made now; no document exists here.
     */
    @Override
    public ContractRespDto createContract(CreateContractReqDto reqDto) {
        String contractId = UUID.randomUUID().toString();
        contracts.put(contractId, reqDto);
        ContractRespDto respDto = new ContractRespDto();
        respDto.setContractId(contractId);
        respDto.setFddSignUrl(signUrl(contractId));
        respDto.setSignUrlCreateTime(new Date());
        return respDto;
    }

    /**
     * A fresh signing address of a contract it holds; none for an unknown contract.
     */
    @Override
    public ContractSignRespDto getContractSignUrl(ContractSignReqDto reqDto) {
        signUrlRequests.add(reqDto);
        ContractSignRespDto respDto = new ContractSignRespDto();
        if (contracts.containsKey(reqDto.getContractId())) {
            respDto.setSignUrl(signUrl(reqDto.getContractId()));
            respDto.setSignUrlCreateTime(new Date());
        }
        return respDto;
    }

    private static String signUrl(String contractId) {
        return "http://127.0.0.1/fdd/sign/" + contractId;
    }

    /**
     * Field names of a contract template: those named for the business and type, none when none were named.
     */
    @Override
    public Set<String> getTemplateKeys(Long bizId, String corpId, String templateId, Integer type) {
        return new HashSet<>(templateKeys.getOrDefault(bizId + "_" + type, new HashSet<>()));
    }

    /**
     * The platform's admin names the text fields of the business's template of that type.
     */
    public void nameTemplateKeys(Long bizId, Integer type, Set<String> keys) {
        templateKeys.put(bizId + "_" + type, new HashSet<>(keys));
    }

    @Override
    public void transferContract(Long bizId, String contractId, String newOrderNo, Long orderId) {
        CreateContractReqDto contract = contracts.get(contractId);
        if (contract != null) {
            contract.setBusinessDataNo(newOrderNo);
            contract.setBusinessDateId(orderId);
        }
    }

    @Override
    public void abandonContract(Long bizId, String contractId) {
        abandonedContractIds.add(contractId);
    }

    @Override
    public boolean isOpenedContract(Long bizId) {
        return false;
    }

    @Override
    public boolean isCorpAutoSignAuthorized(Long bizId) {
        return false;
    }
}
