/*
 * Declares the cleaner-facing flow behind a WeChat official account. It covers getting an
 * authorization URL, handling the jump back with a code, and binding a mobile number. It then
 * covers submitting cleaning tasks, looking up room and bed numbers, fetching JS-API configuration
 * and listing the cleaner's own submitted tasks. Every method takes the HttpSession. The two
 * authorization steps also receive the HttpServletResponse and return void, so their results go
 * out through the response.
 */
package cn.mirevo.trade.sal.dorm.service;

import cn.mirevo.trade.sal.common.req.MobileReqDto;
import cn.mirevo.trade.sal.dorm.dto.req.DormCleanTaskAddReq;
import cn.mirevo.trade.sal.dorm.dto.req.RoomAndBedIdReq;
import cn.mirevo.trade.sal.dorm.dto.resp.CleanerSubmitTaskResp;
import cn.mirevo.trade.sal.dorm.dto.resp.RoomAndBedNoResp;
import cn.mirevo.trade.sal.order.req.JsApiConfigDataReqDto;

import com.kuaike.scrm.common.service.dto.resp.JsApiCofnigData;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public interface DormCleanerService {

    /**
     * 获取公众号url，用于跳转
     */
    void getWeixinAuthUrl(Long bid, Long bu, HttpSession session, HttpServletResponse response);

    /**
     * 公众号跳转用户信息
     */
    void officialJump(String code, Long bid, Long bu, Long cleanerId, HttpServletResponse response, HttpSession session) throws IOException;

    /**
     * 绑定手机号
     */
    void bindMobile(MobileReqDto req, HttpSession session);

    /**
     * 新增清洁任务
     */
    void addCleanTask(DormCleanTaskAddReq req, HttpSession session);

    /**
     * 获取对应房间/床位信息
     */
    RoomAndBedNoResp getRoomAndBedNo(RoomAndBedIdReq req, HttpSession session);

    /**
     * 获取js-api参数
     */
    JsApiCofnigData getJsApiConfigData(JsApiConfigDataReqDto req, HttpSession session);

    /**
     * 清洁人员提交的清洁任务（我的清洁）
     */
    List<CleanerSubmitTaskResp> querySubmitTasks(HttpSession session);

}
