// Stand-in for the SCRM platform (com.kuaike.scrm): staff roles; knows the roles created through it.
package com.kuaike.scrm.common.service.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

import com.kuaike.scrm.common.service.ScrmRoleService;

@Service
public class ScrmRoleServiceStandIn implements ScrmRoleService {

    /**
     * corpId -> (role name -> org type) of the roles created here.
     */
    private final Map<String, Map<String, Integer>> corpRoles = new ConcurrentHashMap<>();

    @Override
    public Integer getRoleOrgTypeByRoleName(String corpId, String roleName) {
        Map<String, Integer> roles = corpRoles.get(corpId);
        return roles == null ? null : roles.get(roleName);
    }

    @Override
    public void initSystemRoles(Long bizId, String corpId, Map<String, Integer> roleName2OrgType) {
        Map<String, Integer> roles = corpRoles.computeIfAbsent(corpId, k -> new ConcurrentHashMap<>());
        roleName2OrgType.forEach(roles::putIfAbsent);
    }
}
