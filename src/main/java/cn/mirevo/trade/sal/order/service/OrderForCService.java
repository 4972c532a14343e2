/*
 * Declares the student-facing H5 order operations, from viewing and listing orders through payment
 * and its cancellation to the auth redirect and JS-API configuration. Every method except detail
 * receives the caller's HttpSession, so session state is the shared input across these calls.
 */
package cn.mirevo.trade.sal.order.service;

import cn.mirevo.trade.common.dto.IdDto;
import cn.mirevo.trade.common.dto.StrIdDto;
import cn.mirevo.trade.sal.order.req.JsApiConfigDataReqDto;
import cn.mirevo.trade.sal.order.req.OrderPayForCReqDto;
import cn.mirevo.trade.sal.order.resp.OrderDetailForCRespDto;
import cn.mirevo.trade.sal.order.resp.OrderDetailRespDto;
import cn.mirevo.trade.sal.order.resp.OrderListRespDto;
import cn.mirevo.trade.sal.order.resp.OrderPayForCRespDto;
import com.kuaike.scrm.common.service.dto.resp.JsApiCofnigData;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * 学员端（H5）订单
 */
public interface OrderForCService {

    OrderDetailRespDto orderDetail(StrIdDto reqDto, HttpSession session);

    String getSession(HttpSession session);

    OrderDetailForCRespDto detail(StrIdDto reqDto);

    List<OrderListRespDto> list(HttpSession session);

    /**
     * The only method that also receives the raw HttpServletRequest beside the session.
     */
    OrderPayForCRespDto payOrder(OrderPayForCReqDto reqDto, HttpSession session, HttpServletRequest request);

    void cancelPay(IdDto reqDto, HttpSession session);

    /**
     * Returns void but receives the HttpServletResponse, so its result reaches the caller through
     * that response; an IOException propagates to the caller.
     */
    void userAuthRedirect(Long bizId, String appId, String openId, String corpId, HttpServletResponse response, HttpSession session) throws IOException;

    JsApiCofnigData getJsApiConfigData(JsApiConfigDataReqDto reqDto, HttpSession session);

    Map<String, String> getRedisStoreData(HttpSession session);
}
