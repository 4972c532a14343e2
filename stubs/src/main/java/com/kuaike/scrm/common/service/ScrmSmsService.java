// Stand-in for the SCRM platform (com.kuaike.scrm): the SMS service of a business.
package com.kuaike.scrm.common.service;

import java.util.Map;
import java.util.Set;

import com.kuaike.scrm.common.service.dto.req.ScrmSendSmsReqDto;

public interface ScrmSmsService {

    Boolean isOpenSms(Long bizId);

    void sendNoticeSms(ScrmSendSmsReqDto reqDto);

    Map<Long, Integer> getSendStatusBySmsTaskDetailIds(Set<Long> detailIds);
}
