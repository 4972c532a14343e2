// Stand-in for the SCRM platform (com.kuaike.scrm): SMS, kept in memory; no business has the SMS service opened here.
package com.kuaike.scrm.common.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Service;

import com.kuaike.scrm.common.service.ScrmSmsService;
import com.kuaike.scrm.common.service.dto.req.ScrmSendSmsReqDto;

@Service
public class ScrmSmsServiceStandIn implements ScrmSmsService {

    private final List<ScrmSendSmsReqDto> sentSms = new CopyOnWriteArrayList<>();

    @Override
    public Boolean isOpenSms(Long bizId) {
        return Boolean.FALSE;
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
