// Stand-in for the SCRM platform (com.kuaike.scrm): staff roles; no role settings are known here.
package com.kuaike.scrm.common.service.impl;

import org.springframework.stereotype.Service;

import com.kuaike.scrm.common.service.ScrmRoleService;

@Service
public class ScrmRoleServiceStandIn implements ScrmRoleService {

    @Override
    public Integer getRoleOrgTypeByRoleName(String corpId, String roleName) {
        return null;
    }
}
