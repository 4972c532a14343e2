// Stand-in for the SCRM platform (com.kuaike.scrm): the customer stages of a business.
package com.kuaike.scrm.common.service;

import java.util.List;

import com.kuaike.scrm.common.service.dto.resp.StageDto;

public interface ScrmStageService {

    List<StageDto> getAllStage(Long bizId);
}
