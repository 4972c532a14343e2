/*
 * Stores which project codes each employee may use inside the current business. setUserBizUnit
 * replaces the whole set in one transaction by deleting the old rows and inserting the new ones.
 * detail and getBizUnitCodesByBizIdAndUserId read the set back and never return null.
 */
package cn.mirevo.trade.sal.common.service.impl;

import cn.mirevo.trade.dal.common.entity.UserBizUnit;
import cn.mirevo.trade.dal.common.mapper.UserBizUnitMapper;
import cn.mirevo.trade.sal.common.req.SetUserBizUnitReqDto;
import cn.mirevo.trade.sal.common.service.UserBizUnitService;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserBizUnitServiceImpl implements UserBizUnitService {

    private static final Logger log = LoggerFactory.getLogger(UserBizUnitServiceImpl.class);

    @Autowired
    private UserBizUnitMapper userBizUnitMapper;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void setUserBizUnit(SetUserBizUnitReqDto reqDto) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("setUserBizUnit,params:{}, operatorId:{}", reqDto, currentUserInfo.getId());
        reqDto.validateParams();

        // The business comes from the logged-in user, not from the request, so an operator can
        // only change assignments within their own business.
        Long bizId = currentUserInfo.getBizId();
        // 删除原有权限信息，再添加新的权限
        userBizUnitMapper.delByBizIdAndUserId(bizId, reqDto.getUserId());
        // A null or empty set leaves the user with no projects, because the delete above has
        // already run.
        if (CollectionUtils.isEmpty(reqDto.getBizUnitCodes())) {
            return;
        }
        Date now = new Date();
        List<UserBizUnit> userBizUnits = Lists.newArrayList();
        for (String bizUnitCode : reqDto.getBizUnitCodes()) {
            // Blank codes are dropped; exact duplicates cannot occur because the request holds a
            // Set.
            if (StringUtils.isBlank(bizUnitCode)) {
                continue;
            }
            UserBizUnit userBizUnit = new UserBizUnit();
            userBizUnit.setBizId(bizId);
            userBizUnit.setCorpId(currentUserInfo.getCorpId());
            userBizUnit.setUserId(reqDto.getUserId());
            userBizUnit.setBizUnitCode(bizUnitCode);
            userBizUnit.setCreateBy(currentUserInfo.getId());
            userBizUnit.setCreateTime(now);
            userBizUnits.add(userBizUnit);
        }
        // If every code was blank the insert is skipped, so no batch insert runs with zero rows.
        if (CollectionUtils.isNotEmpty(userBizUnits)) {
            userBizUnitMapper.batchInsert(userBizUnits);
        }
    }

    @Override
    public Set<String> getBizUnitCodesByBizIdAndUserId(Long bizId, Long userId) {
        Set<String> bizUnitCodes = userBizUnitMapper.selectBizUnitCodeByBizIdAndUserId(bizId, userId);
        // A null from the mapper becomes an empty mutable set, so callers can test it or add to it
        // without a null check.
        return bizUnitCodes == null ? Sets.newHashSet() : bizUnitCodes;
    }

    @Override
    public Set<String> detail(SetUserBizUnitReqDto reqDto) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("detail,params:{}, operatorId:{}", reqDto, currentUserInfo.getId());
        reqDto.validateParams();
        // Reads with the caller's bizId, the same scope setUserBizUnit writes under.
        return getBizUnitCodesByBizIdAndUserId(currentUserInfo.getBizId(), reqDto.getUserId());
    }
}
