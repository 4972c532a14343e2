/*
 * Declares the student side of dorm handling: viewing one's room, getting payment parameters for
 * the mini program, and handling the deposit payment and refund results that WeChat Pay reports as
 * a Transaction and a RefundNotification. Staff-side operations cover listing and viewing resident
 * students, searching students by keyword, check-in, changing checkout time, moving a student to
 * another room, and generating or changing passwords.
 */
package cn.mirevo.trade.sal.dorm.service;

import cn.mirevo.trade.common.dto.IdDto;
import cn.mirevo.trade.dto.DormResideStudentReq;
import cn.mirevo.trade.dto.DormResideStudentResp;
import cn.mirevo.trade.sal.dorm.dto.req.ChangeRoomReq;
import cn.mirevo.trade.sal.dorm.dto.req.CheckinReq;
import cn.mirevo.trade.sal.dorm.dto.req.GeneratePwdReq;
import cn.mirevo.trade.sal.dorm.dto.req.ModCheckoutTimeReq;
import cn.mirevo.trade.sal.dorm.dto.resp.DormResideStudentDetailResp;
import cn.mirevo.trade.sal.dorm.dto.resp.PayParamsResp;
import cn.mirevo.trade.sal.dorm.dto.resp.StuRoomInfoDto;
import cn.mirevo.trade.sal.dorm.dto.resp.StudentClassInfoResp;

import com.wechat.pay.java.service.payments.model.Transaction;
import com.wechat.pay.java.service.refund.model.RefundNotification;

import java.util.List;

/**
 * myRoomInfo and getPayParams take no arguments, so the student is not passed in. generatePwd and
 * changePwd share GeneratePwdReq with DormRoomService.generateTempPwd.
 */
public interface DormStudentService {

    /**
     * 我的宿舍
     */
    StuRoomInfoDto myRoomInfo();

    /**
     * 获取支付参数，用于小程序调起支付
     */
    PayParamsResp getPayParams();

    /**
     * 处理缴费
     */
    void handleDepositPaySuccess(Transaction transaction);

    /**
     * 住宿学生列表
     */
    List<DormResideStudentResp> list(DormResideStudentReq req);

    /**
     * 生成密码
     */
    void generatePwd(GeneratePwdReq req);

    /**
     * 变更密码
     */
    void changePwd(GeneratePwdReq req);

    /**
     * 处理微信退款成功
     */
    void handleRefundEvent(RefundNotification notification);

    /**
     * 查询学生信息
     */
    List<StudentClassInfoResp> queryStudent(String keyword);

    /**
     * 入住操作
     */
    void checkin(CheckinReq req);

    /**
     * 修改退宿时间
     */
    void modCheckoutTime(ModCheckoutTimeReq req);

    /**
     * 住宿列表详情页
     */
    DormResideStudentDetailResp detail(IdDto idDto);

    /**
     * 住宿学生换房间
     */
    void changeRoom(ChangeRoomReq req);
}
