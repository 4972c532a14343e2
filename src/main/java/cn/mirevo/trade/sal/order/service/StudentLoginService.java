/*
 * Declares session-based mobile binding: request a verify code for a mobile with a captcha value,
 * then bind a mobile using the same HttpSession.
 */
package cn.mirevo.trade.sal.order.service;

import cn.mirevo.trade.sal.order.req.StudentBindMobileReqDto;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 学员登录（H5）
 */
public interface StudentLoginService {

    void getVerifyCode(String mobile, String kaptcha, HttpServletRequest request, HttpSession session);

    void bindMobile(StudentBindMobileReqDto req, HttpSession session);
}
