package cn.mirevo.trade.sal.common.service;

import cn.mirevo.trade.sal.common.req.SetUserBizUnitReqDto;

import java.util.Set;

/**
 * 用户业务单元关系
 *
 */
public interface UserBizUnitService {

    /**
     * 设置员工可用业务单元
     *
     * @param reqDto
     */
    void setUserBizUnit(SetUserBizUnitReqDto reqDto);

    /**
     * 根据用户id和biz_id查业务单元ID
     *
     * @param bizId
     * @param userId
     * @return
     */
    Set<String> getBizUnitCodesByBizIdAndUserId(Long bizId, Long userId);

    /**
     * 获取员工当前可设置的业务单元，已选择的业务单元作为回显信息
     *
     * @param reqDto
     * @return
     */
    Set<String> detail(SetUserBizUnitReqDto reqDto);
}
