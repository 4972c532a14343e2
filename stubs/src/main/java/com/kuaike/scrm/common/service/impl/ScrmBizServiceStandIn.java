// Stand-in for the SCRM platform (com.kuaike.scrm): business look-ups answered from the signed-in staff user (LoginUtils);
// all corps, by corp and by id also from the staff users that have signed in on any thread (the SCRM answers regardless
// of thread).
package com.kuaike.scrm.common.service.impl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.springframework.stereotype.Service;

import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.ScrmBizService;
import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;
import com.kuaike.scrm.common.utils.LoginUtils;

@Service
public class ScrmBizServiceStandIn implements ScrmBizService {

    /**
     * The corps of the signed-in user and of the staff users that have signed in, each once.
     */
    @Override
    public List<String> getAllCorpIds() {
        Set<String> corpIds = new LinkedHashSet<>();
        List<CurrentUserInfo> users = LoginUtils.getSignedInUsers();
        users.add(0, LoginUtils.getCurrentUser());
        for (CurrentUserInfo userInfo : users) {
            if (userInfo != null && userInfo.getCorpId() != null) {
                corpIds.add(userInfo.getCorpId());
            }
        }
        return new ArrayList<>(corpIds);
    }

    @Override
    public BizSimpleDto getByCorpId(String corpId) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        if (userInfo == null || corpId == null || !corpId.equals(userInfo.getCorpId())) {
            userInfo = LoginUtils.getSignedInUsers().stream()
                    .filter(user -> corpId != null && corpId.equals(user.getCorpId())).findFirst().orElse(null);
        }
        return userInfo == null ? null : toBiz(userInfo);
    }

    @Override
    public BizSimpleDto getById(Long bizId) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        if (userInfo == null || bizId == null || !bizId.equals(userInfo.getBizId())) {
            return LoginUtils.getSignedInUsers().stream().filter(u -> Objects.equals(bizId, u.getBizId())).findFirst().map(ScrmBizServiceStandIn::toBiz).orElse(null);
        }
        return toBiz(userInfo);
    }

    /**
     * The signed-in user's business; no CRM subscription is known here (isOpenCrm 0).
     */
    private static BizSimpleDto toBiz(CurrentUserInfo userInfo) {
        BizSimpleDto bizSimpleDto = new BizSimpleDto();
        bizSimpleDto.setId(userInfo.getBizId());
        bizSimpleDto.setCorpId(userInfo.getCorpId());
        bizSimpleDto.setIsOpenCrm(0);
        return bizSimpleDto;
    }
}
