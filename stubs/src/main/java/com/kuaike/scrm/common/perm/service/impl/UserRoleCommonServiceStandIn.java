// Stand-in for the SCRM platform (com.kuaike.scrm): the data scope of the signed-in staff user, taken from LoginUtils.
package com.kuaike.scrm.common.perm.service.impl;

import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Service;

import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.utils.LoginUtils;

@Service
public class UserRoleCommonServiceStandIn implements UserRoleCommonService {

    /**
     * The users whose records the signed-in user may see: the user itself (no other user is known here).
     */
    @Override
    public Set<Long> getManageUserIds() {
        Set<Long> userIds = new HashSet<>();
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        if (userInfo != null && userInfo.getId() != null) {
            userIds.add(userInfo.getId());
        }
        return userIds;
    }

    /**
     * The organisation nodes the signed-in user may see: the user's own node.
     */
    @Override
    public Set<Long> getManageNodeIds() {
        Set<Long> nodeIds = new HashSet<>();
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        if (userInfo != null && userInfo.getUserNodeId() != null) {
            nodeIds.add(userInfo.getUserNodeId());
        }
        return nodeIds;
    }

    /**
     * Former staff users whose records the signed-in user may see: none known here.
     */
    @Override
    public Set<Long> getZombieIds() {
        return new HashSet<>();
    }
}
