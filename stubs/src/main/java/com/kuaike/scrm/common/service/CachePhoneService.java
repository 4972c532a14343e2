// Stand-in for the SCRM platform (com.kuaike.scrm): batches of customer phones cached for calling.
package com.kuaike.scrm.common.service;

import java.util.List;

import com.kuaike.scrm.common.service.dto.CustomerDto;
import com.kuaike.scrm.common.service.dto.resp.BatchPhoneDto;

public interface CachePhoneService {

    BatchPhoneDto batchIdByCustomer(List<CustomerDto> customers);
}
