// Stand-in for the SCRM platform (com.kuaike.scrm): SMS, kept in memory; a business has the SMS service opened only when
// recorded with openSms.
package com.kuaike.scrm.common.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Service;

import com.kuaike.scrm.common.service.ScrmSmsService;
import com.kuaike.scrm.common.service.dto.req.ScrmSendSmsReqDto;

@Service
public class ScrmSmsServiceStandIn implements ScrmSmsService {

    private final List<ScrmSendSmsReqDto> sentSms = new CopyOnWriteArrayList<>();

    private final Set<Long> smsOpenedBizIds = ConcurrentHashMap.newKeySet();

    /**
     * Records that a business has the SMS service opened (the platform's purchase; a caller such as a test sets it).
     */
    public void openSms(Long bizId) {
        smsOpenedBizIds.add(bizId);
    }

    /**
     * The SMS sent so far.
     */
    public List<ScrmSendSmsReqDto> getSentSms() {
        return sentSms;
    }

    @Override
    public Boolean isOpenSms(Long bizId) {
        return bizId != null && smsOpenedBizIds.contains(bizId);
    }

    @Override
    public void sendNoticeSms(ScrmSendSmsReqDto reqDto) {
        sentSms.add(reqDto);
    }

    /**
     * Send status of SMS task details: no task details exist here.
     */
    @Override
    public Map<Long, Integer> getSendStatusBySmsTaskDetailIds(Set<Long> detailIds) {
        return new HashMap<>();
    }
}
