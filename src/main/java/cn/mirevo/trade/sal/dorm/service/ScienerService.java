/*
 * Declares calls to a lock platform: getting an access token from client credentials, refreshing
 * it with a refresh token, and paging through locks by page number. It also covers adding and
 * deleting lock passwords and changing their validity period. Deleting and changing validity both
 * return the shared base response, while adding returns its own response type.
 */
package cn.mirevo.trade.sal.dorm.service;

import cn.mirevo.trade.sal.dorm.dto.req.LockPwdAddReq;
import cn.mirevo.trade.sal.dorm.dto.req.LockPwdDeleteReq;
import cn.mirevo.trade.sal.dorm.dto.req.ModPwdExpirationDateReq;
import cn.mirevo.trade.sal.dorm.dto.resp.LockListResp;
import cn.mirevo.trade.sal.dorm.dto.resp.LockPwdAddResp;
import cn.mirevo.trade.sal.dorm.dto.resp.ScienerAccessTokenResp;
import cn.mirevo.trade.sal.dorm.dto.resp.ScienerBaseResp;
import cn.mirevo.trade.sal.dorm.dto.resp.ScienerRefreshTokenResp;

public interface ScienerService {

    /**
     * 授权
     */
    ScienerAccessTokenResp getAccessToken(String clientId, String clientSecret);

    /**
     * 更新access_token
     */
    ScienerRefreshTokenResp refreshAccessToken(String refreshToken);

    /**
     * 查询锁列表
     */
    LockListResp getLockList(String accessToken, Integer pageNo);

    /**
     * 添加锁密码
     */
    LockPwdAddResp addLockPwd(LockPwdAddReq req);

    /**
     * 删除锁密码
     */
    ScienerBaseResp deleteLockPwd(LockPwdDeleteReq req);

    /**
     * 修改锁密码有效期
     */
    ScienerBaseResp modPwdExpirationDate(ModPwdExpirationDateReq req);

}
