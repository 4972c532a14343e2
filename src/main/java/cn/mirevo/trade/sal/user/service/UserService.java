/*
 * Declares one operation that moves a leaving user's orders and classes to another user.
 */
package cn.mirevo.trade.sal.user.service;

import cn.mirevo.trade.sal.user.dto.DismissionReqDto;

public interface UserService {

    void dismission(DismissionReqDto req);
}
