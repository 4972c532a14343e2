/*
 * Declares two user lookups: the organisation that a user belongs to, and the names for a batch of
 * user ids, keyed by id.
 */
package cn.mirevo.trade.common.service;

import com.kuaike.scrm.common.service.dto.resp.OrgRespDto;

import java.util.Collection;
import java.util.Map;

public interface ScrmProvideService {

    /**
     * 调用scrm提供的Feign接口获取用户所属机构信息，如果查询不到，默认返回总部
     *
     * @param salesId 用户id
     */
    OrgRespDto getBranchSchoolIdByUserId(Long salesId);


    /**
     * 获取用户id对应的用户名称
     */
    Map<Long, String> getUserNameByIds(Collection<Long> userIds);
}
