/*
 * Returns the dorm bases of the logged-in user's business, mapping each row to a DTO with only id
 * and name, in the order the mapper returns them.
 */
package cn.mirevo.trade.sal.dorm.service.impl;

import cn.mirevo.trade.dal.dorm.entity.DormBase;
import cn.mirevo.trade.dal.dorm.mapper.DormBaseMapper;
import cn.mirevo.trade.sal.dorm.dto.resp.DormBaseRespDto;
import cn.mirevo.trade.sal.dorm.service.DormBaseService;

import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DormBaseServiceImpl implements DormBaseService {

    private static final Logger log = LoggerFactory.getLogger(DormBaseServiceImpl.class);

    @Autowired
    private DormBaseMapper dormBaseMapper;

    @Override
    public List<DormBaseRespDto> list() {
        // The business id comes from the login context rather than a parameter, so callers cannot
        // list another business's bases.
        long bizId = LoginUtils.getCurrentUserBizId();
        List<DormBase> dormBases = dormBaseMapper.selectByBizId(bizId);
        // An empty mapper result yields an empty list.
        return dormBases.stream().map(dormBase-> {
            DormBaseRespDto respDto = new DormBaseRespDto();
            respDto.setId(dormBase.getId());
            respDto.setName(dormBase.getName());
            return respDto;
        }).collect(Collectors.toList());
    }
}
