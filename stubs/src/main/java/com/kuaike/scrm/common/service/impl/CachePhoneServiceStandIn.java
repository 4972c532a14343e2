// Stand-in for the SCRM platform (com.kuaike.scrm): cached-phone batches, kept in memory.
package com.kuaike.scrm.common.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

import com.kuaike.scrm.common.service.CachePhoneService;
import com.kuaike.scrm.common.service.dto.CustomerDto;
import com.kuaike.scrm.common.service.dto.resp.BatchPhoneDto;

@Service
public class CachePhoneServiceStandIn implements CachePhoneService {

    private final Map<BatchPhoneDto, List<CustomerDto>> batches = new ConcurrentHashMap<>();

    @Override
    public BatchPhoneDto batchIdByCustomer(List<CustomerDto> customers) {
        BatchPhoneDto batchPhoneDto = new BatchPhoneDto();
        batches.put(batchPhoneDto, new ArrayList<>(customers));
        return batchPhoneDto;
    }
}
