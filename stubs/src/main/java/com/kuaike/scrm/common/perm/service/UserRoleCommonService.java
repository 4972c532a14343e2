// Stand-in for the SCRM platform (com.kuaike.scrm): the data scope (managed users and nodes) of the signed-in staff user.
package com.kuaike.scrm.common.perm.service;

import java.util.Set;

public interface UserRoleCommonService {

    Set<Long> getManageUserIds();

    Set<Long> getManageNodeIds();

    Set<Long> getZombieIds();
}
