package cn.mirevo.trade.sal.student.service;

import cn.mirevo.trade.sal.student.service.dto.req.MiniAppChangeMobileReqDto;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Student-side operations for the mini app: moving a student's records to a new mobile number, and
 * sending the SMS codes that this move requires.
 */
public interface MiniAppStudentService {
    
    /**
     * 修改手机号
     *
     * @param reqDto reqDto
     * @param request request
     * @param session session
     */
    void changeMobile(MiniAppChangeMobileReqDto reqDto, HttpServletRequest request, HttpSession session);
    
    /**
     * 获取验证码
     *
     * @param mobile mobile
     * @param kaptcha kaptcha
     * @param request request
     * @param session session
     */
    void getVerifyCode(String mobile, String kaptcha, HttpServletRequest request, HttpSession session);
}
