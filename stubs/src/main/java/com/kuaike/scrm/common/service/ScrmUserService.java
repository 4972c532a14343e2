// Stand-in for the SCRM platform (com.kuaike.scrm): look-ups of staff users.
package com.kuaike.scrm.common.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.kuaike.scrm.common.service.dto.resp.OrgRespDto;
import com.kuaike.scrm.common.service.dto.resp.UserInfo;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;

public interface ScrmUserService {

    OrgRespDto getBelongSchoolOrHeadOffice(Long userId);

    UserSimpleInfo getById(Long userId);

    Long getIdByNum(String userNum);

    Map<Long, String> getNameByIds(Collection<Long> userIds);

    Map<String, List<String>> getRoleNameWeworkUserIdsByUserIdAndRoleNames(String corpId, Long userId, Set<String> roleNames);

    Map<Long, String> getUserIdWeworkUserIdMap(Set<Long> userIds);

    UserInfo getUserInfoByNum(String userNum);

    List<UserSimpleInfo> getUserInfoByNums(Set<String> userNums);

    Integer getUserRoleOrgType(Long roleId);

    String getWeworkUserIdByUserId(Long userId);

    Long getUserIdByWeworkUserId(String corpId, String weworkUserId);

    Map<String, List<String>> getWeworkUserIdsByRoleName(String corpId, Set<String> roleNames);

    String getWeworkUserNumByUserId(Long userId);
}
