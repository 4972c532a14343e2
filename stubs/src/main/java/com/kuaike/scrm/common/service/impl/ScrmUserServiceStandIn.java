// Stand-in for the SCRM platform (com.kuaike.scrm): user look-ups (by id, user number or WeCom user id) answered from the
// signed-in staff user (LoginUtils) and the staff users that have signed in on any thread, and from the role holders a
// caller added (addRoleHolder).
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
import java.util.function.Predicate;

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
     * The user's node, for a staff user that has signed in.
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
        return toSimpleInfo(signedIn(userId));
    }

    private static UserSimpleInfo toSimpleInfo(CurrentUserInfo userInfo) {
        if (userInfo == null) {
            return null;
        }
        UserSimpleInfo simpleInfo = new UserSimpleInfo();
        simpleInfo.setId(userInfo.getId());
        simpleInfo.setName(userInfo.getName());
        simpleInfo.setCorpId(userInfo.getCorpId());
        simpleInfo.setWeworkUserId(userInfo.getWeworkUserId());
        simpleInfo.setNum(userInfo.getNum());
        return simpleInfo;
    }

    @Override
    public Long getIdByNum(String userNum) {
        CurrentUserInfo userInfo = byNum(userNum);
        return userInfo == null ? null : userInfo.getId();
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
        for (Long userId : userIds == null ? Collections.<Long>emptySet() : userIds) {
            String weworkUserId = getWeworkUserIdByUserId(userId);
            if (weworkUserId != null) {
                weworkUserIds.put(userId, weworkUserId);
            }
        }
        return weworkUserIds;
    }

    @Override
    public UserInfo getUserInfoByNum(String userNum) {
        CurrentUserInfo userInfo = byNum(userNum);
        if (userInfo == null) {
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

    @Override
    public List<UserSimpleInfo> getUserInfoByNums(Set<String> userNums) {
        List<UserSimpleInfo> users = new ArrayList<>();
        for (String userNum : userNums == null ? Collections.<String>emptySet() : userNums) {
            UserSimpleInfo simpleInfo = toSimpleInfo(byNum(userNum));
            if (simpleInfo != null) {
                users.add(simpleInfo);
            }
        }
        return users;
    }

    /**
     * The org type of a role held by a staff user that has signed in (the signed-in user first), as set up for the
     * role name of its corp in ScrmRoleService; null otherwise.
     */
    @Override
    public Integer getUserRoleOrgType(Long roleId) {
        for (CurrentUserInfo userInfo : LoginUtils.getSignedInUsers()) {
            UserRoleRespDto role = userInfo.getCurRole();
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
        CurrentUserInfo userInfo = weworkUserId == null ? null
                : find(u -> weworkUserId.equals(u.getWeworkUserId()) && Objects.equals(corpId, u.getCorpId()));
        return userInfo == null ? null : userInfo.getId();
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
     * The numbers of the WeCom member records are not known here.
     */
    @Override
    public String getWeworkUserNumByUserId(Long userId) {
        return null;
    }

    private static CurrentUserInfo signedIn(Long userId) {
        return userId == null ? null : find(u -> userId.equals(u.getId()));
    }

    private static CurrentUserInfo byNum(String userNum) {
        return userNum == null ? null : find(u -> userNum.equals(u.getNum()));
    }

    /**
     * The signed-in user when it matches, else the first matching staff user that has signed in on any thread.
     */
    private static CurrentUserInfo find(Predicate<CurrentUserInfo> match) {
        return LoginUtils.getSignedInUsers().stream().filter(match).findFirst().orElse(null);
    }
}
