// Stand-in for the SCRM platform (com.kuaike.scrm): look-ups of staff roles.
package com.kuaike.scrm.common.service;

public interface ScrmRoleService {

    Integer getRoleOrgTypeByRoleName(String corpId, String roleName);
}
