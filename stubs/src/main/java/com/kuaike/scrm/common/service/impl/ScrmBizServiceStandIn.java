// Stand-in for the SCRM platform (com.kuaike.scrm): business look-ups answered from the signed-in staff user (LoginUtils);
// all corps, by corp and by id also from the staff users that have signed in on any thread (the SCRM answers regardless
// of thread).
package com.kuaike.scrm.common.service.impl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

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
        for (CurrentUserInfo userInfo : LoginUtils.getSignedInUsers()) {
            if (userInfo.getCorpId() != null) {
                corpIds.add(userInfo.getCorpId());
            }
        }
        return new ArrayList<>(corpIds);
    }

    @Override
    public BizSimpleDto getByCorpId(String corpId) {
        return corpId == null ? null : find(user -> corpId.equals(user.getCorpId()));
    }

    @Override
    public BizSimpleDto getById(Long bizId) {
        return find(user -> Objects.equals(bizId, user.getBizId()));
    }

    /**
     * The business of the first matching staff user, the signed-in one first.
     */
    private static BizSimpleDto find(Predicate<CurrentUserInfo> match) {
        return LoginUtils.getSignedInUsers().stream().filter(match).findFirst().map(ScrmBizServiceStandIn::toBiz).orElse(null);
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
