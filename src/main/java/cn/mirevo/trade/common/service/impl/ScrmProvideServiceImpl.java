/*
 * Adapts ScrmUserService to ScrmProvideService. Any exception from the two remote calls is logged
 * as an error and replaced by a fallback value, so it does not reach callers. The organisation
 * lookup falls back to null and the name lookup to an empty mutable map.
 */
package cn.mirevo.trade.common.service.impl;

import cn.mirevo.trade.common.service.ScrmProvideService;

import com.google.common.collect.Maps;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.OrgRespDto;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ScrmProvideServiceImpl implements ScrmProvideService {

    private static final Logger log = LoggerFactory.getLogger(ScrmProvideServiceImpl.class);

    @Resource
    private ScrmUserService scrmUserService;

    /**
     * 调用scrm提供的Feign接口获取用户所属机构信息，如果查询不到，默认返回总部
     *
     * @param salesId 用户id
     */
    @Override
    public OrgRespDto getBranchSchoolIdByUserId(Long salesId) {
        // Stays null if the remote call throws, so callers must handle a null result.
        OrgRespDto orgRespDto = null;
        try {
            orgRespDto = scrmUserService.getBelongSchoolOrHeadOffice(salesId);
            log.info("salesId:{}, orgRespDto:{}", salesId, orgRespDto);
        } catch (Exception ex) {
            log.error("salesId:{},调用getBelongSchoolOrHeadOffice接口发生异常:", salesId, ex);
        }
        return orgRespDto;
    }

    @Override
    public Map<Long, String> getUserNameByIds(Collection<Long> userIds) {
        Map<Long, String> userId2NameMap;
        try {
            userId2NameMap = scrmUserService.getNameByIds(userIds);
        } catch (Exception ex) {
            log.error("调用scrmUserService.getNameByIds接口发生异常:", ex);
            // On failure, an empty HashMap is returned, so every id lookup simply finds no name.
            userId2NameMap = Maps.newHashMap();
        }
        return userId2NameMap;
    }
}
