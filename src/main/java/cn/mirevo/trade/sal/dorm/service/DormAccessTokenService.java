/*
 * Declares one operation that gets a new access token or refreshes the existing one.
 */
package cn.mirevo.trade.sal.dorm.service;

public interface DormAccessTokenService {

    /**
     * 进行token授权/刷新
     * 如果token没有则进行授权，如果token过期则进行刷新
     */
    void generateOrRefreshToken();
}
