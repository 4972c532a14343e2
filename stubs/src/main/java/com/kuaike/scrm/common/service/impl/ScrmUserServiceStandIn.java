// Stand-in for the SCRM platform (com.kuaike.scrm): user look-ups answered from the signed-in staff user (LoginUtils)
// and from the role holders a caller added (addRoleHolder); by id also from the staff users that have signed in.
package com.kuaike.scrm.common.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.dto.UserRoleRespDto;
import com.kuaike.scrm.common.service.ScrmRoleService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.OrgRespDto;
import com.kuaike.scrm.common.service.dto.resp.UserInfo;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

@Service
public class ScrmUserServiceStandIn implements ScrmUserService {

    @Resource
    private ScrmRoleService scrmRoleService;

    /**
     * corpId -> role name -> WeCom user ids of the role holders added by a caller (addRoleHolder).
     */
    private final Map<String, Map<String, List<String>>> roleHolders = new ConcurrentHashMap<>();

    /**
     * The user's node, for the signed-in user only.
     */
    @Override
    public OrgRespDto getBelongSchoolOrHeadOffice(Long userId) {
        CurrentUserInfo userInfo = signedIn(userId);
        if (userInfo == null || userInfo.getUserNodeId() == null) {
            return null;
        }
        OrgRespDto orgRespDto = new OrgRespDto();
        orgRespDto.setId(userInfo.getUserNodeId());
        return orgRespDto;
    }

    @Override
    public UserSimpleInfo getById(Long userId) {
        CurrentUserInfo userInfo = signedIn(userId);
        if (userInfo == null) {
            return null;
        }
        UserSimpleInfo simpleInfo = new UserSimpleInfo();
        simpleInfo.setId(userInfo.getId());
        simpleInfo.setName(userInfo.getName());
        simpleInfo.setCorpId(userInfo.getCorpId());
        simpleInfo.setWeworkUserId(userInfo.getWeworkUserId());
        return simpleInfo;
    }

    /**
     * User numbers are not known here.
     */
    @Override
    public Long getIdByNum(String userNum) {
        return null;
    }

    @Override
    public Map<Long, String> getNameByIds(Collection<Long> userIds) {
        Map<Long, String> names = new HashMap<>();
        for (CurrentUserInfo userInfo : LoginUtils.getSignedInUsers()) {
            if (userInfo.getName() != null && userIds != null && userIds.contains(userInfo.getId())) {
                names.put(userInfo.getId(), userInfo.getName());
            }
        }
        return names;
    }

    /**
     * Holders of the roles beside the given user: the signed-in user, when it is that user and holds one of the roles.
     */
    @Override
    public Map<String, List<String>> getRoleNameWeworkUserIdsByUserIdAndRoleNames(String corpId, Long userId,
                                                                                 Set<String> roleNames) {
        if (signedIn(userId) == null) {
            return new HashMap<>();
        }
        return getWeworkUserIdsByRoleName(corpId, roleNames);
    }

    @Override
    public Map<Long, String> getUserIdWeworkUserIdMap(Set<Long> userIds) {
        Map<Long, String> weworkUserIds = new HashMap<>();
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        if (userInfo != null && userInfo.getWeworkUserId() != null && userIds != null
                && userIds.contains(userInfo.getId())) {
            weworkUserIds.put(userInfo.getId(), userInfo.getWeworkUserId());
        }
        return weworkUserIds;
    }

    /**
     * The signed-in user, when the number is its own.
     */
    @Override
    public UserInfo getUserInfoByNum(String userNum) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        if (userInfo == null || userNum == null || !userNum.equals(userInfo.getNum())) {
            return null;
        }
        UserInfo info = new UserInfo();
        info.setId(userInfo.getId());
        info.setBizId(userInfo.getBizId());
        info.setCorpId(userInfo.getCorpId());
        info.setNum(userInfo.getNum());
        info.setWeworkUserId(userInfo.getWeworkUserId());
        return info;
    }

    /**
     * User numbers are not known here.
     */
    @Override
    public List<UserSimpleInfo> getUserInfoByNums(Set<String> userNums) {
        return new ArrayList<>();
    }

    /**
     * The org type of a role held by a staff user that has signed in (the signed-in user first), as set up for the
     * role name of its corp in ScrmRoleService; null otherwise.
     */
    @Override
    public Integer getUserRoleOrgType(Long roleId) {
        List<CurrentUserInfo> users = LoginUtils.getSignedInUsers();
        users.add(0, LoginUtils.getCurrentUser());
        for (CurrentUserInfo userInfo : users) {
            UserRoleRespDto role = userInfo == null ? null : userInfo.getCurRole();
            if (role != null && roleId != null && roleId.equals(role.getRoleId())) {
                return scrmRoleService.getRoleOrgTypeByRoleName(userInfo.getCorpId(), role.getRoleName());
            }
        }
        return null;
    }

    @Override
    public String getWeworkUserIdByUserId(Long userId) {
        CurrentUserInfo userInfo = signedIn(userId);
        return userInfo == null ? null : userInfo.getWeworkUserId();
    }

    @Override
    public Long getUserIdByWeworkUserId(String corpId, String weworkUserId) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        if (userInfo == null || weworkUserId == null || !weworkUserId.equals(userInfo.getWeworkUserId())
                || !Objects.equals(corpId, userInfo.getCorpId())) {
            return null;
        }
        return userInfo.getId();
    }

    /**
     * Holders of the roles in the corp: the role holders a caller added and the staff users of the corp that have
     * signed in with one of the roles.
     */
    @Override
    public Map<String, List<String>> getWeworkUserIdsByRoleName(String corpId, Set<String> roleNames) {
        Map<String, List<String>> roleName2WeworkUserIds = new HashMap<>();
        if (corpId == null || roleNames == null) {
            return roleName2WeworkUserIds;
        }
        roleHolders.getOrDefault(corpId, Collections.emptyMap()).forEach((roleName, weworkUserIds) -> {
            if (roleNames.contains(roleName)) {
                roleName2WeworkUserIds.put(roleName, new ArrayList<>(weworkUserIds));
            }
        });
        for (CurrentUserInfo userInfo : LoginUtils.getSignedInUsers()) {
            if (userInfo.getCurRole() == null || userInfo.getWeworkUserId() == null
                    || !corpId.equals(userInfo.getCorpId())) {
                continue;
            }
            String roleName = userInfo.getCurRole().getRoleName();
            if (roleName != null && roleNames.contains(roleName)
                    && !roleName2WeworkUserIds.getOrDefault(roleName, Collections.emptyList()).contains(userInfo.getWeworkUserId())) {
                roleName2WeworkUserIds.computeIfAbsent(roleName, k -> new ArrayList<>()).add(userInfo.getWeworkUserId());
            }
        }
        return roleName2WeworkUserIds;
    }

    /**
     * Makes a WeCom member of the corp a holder of the role (e.g. the approvers of a flow), beside the signed-in user.
     */
    public void addRoleHolder(String corpId, String roleName, String weworkUserId) {
        roleHolders.computeIfAbsent(corpId, k -> new ConcurrentHashMap<>())
            .computeIfAbsent(roleName, k -> new CopyOnWriteArrayList<>()).add(weworkUserId);
    }

    /**
     * User numbers are not known here.
     */
    @Override
    public String getWeworkUserNumByUserId(Long userId) {
        return null;
    }

    private static CurrentUserInfo signedIn(Long userId) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        if (userInfo == null || userId == null || !Objects.equals(userId, userInfo.getId())) {
            return LoginUtils.getSignedInUsers().stream().filter(u -> Objects.equals(userId, u.getId())).findFirst().orElse(null);
        }
        return userInfo;
    }
}
