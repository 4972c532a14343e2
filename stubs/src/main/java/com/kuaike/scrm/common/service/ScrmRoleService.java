// Stand-in for the SCRM platform (com.kuaike.scrm): look-ups of staff roles.
package com.kuaike.scrm.common.service;

import java.util.Map;

public interface ScrmRoleService {

    Integer getRoleOrgTypeByRoleName(String corpId, String roleName);

    /**
     * Creates the given system roles (role name -> org type) for the corp where missing.
     */
    void initSystemRoles(Long bizId, String corpId, Map<String, Integer> roleName2OrgType);
}
