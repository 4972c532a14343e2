// Stand-in for the SCRM platform (com.kuaike.scrm): customer stages; none are known here.
package com.kuaike.scrm.common.service.impl;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import com.kuaike.scrm.common.service.ScrmStageService;
import com.kuaike.scrm.common.service.dto.resp.StageDto;

@Service
public class ScrmStageServiceStandIn implements ScrmStageService {

    @Override
    public List<StageDto> getAllStage(Long bizId) {
        return new ArrayList<>();
    }
}
