package cn.mirevo.trade.sal.common.service;

import cn.mirevo.wework.sdk.entity.AccessToken;

/**
 * 审批相关token相关
 * 出了审批的secret是单独管理的，所以token也需要单独管理
 */
public interface ApproveTokenService {

    /**
     * 获取token
     * @param corpId 企业id
     * @return
     */
    String getAccessToken(String corpId);

    /**
     * 获取审批通讯录token信息
     * @param corpId 企业ID
     * @param secret 企微的密钥
     * @return 获取token信息
     */
    AccessToken getAccessToken(String corpId, String secret);

    /**
     * 刷新微信审批token
     */
    void freshApproveAccessToken();

    /**
     * 刷新企微审批的token
     * @param corpId 企业ID
     * @param accessToken token信息
     */
    void freshApproveAccessToken(String corpId, AccessToken accessToken);
}
