/*
 * Declares WeChat Pay JSAPI operations: creating a prepay order, querying or closing an order by
 * its out trade number, applying for a refund, and parsing payment and refund callbacks. The
 * prepay id from prepay feeds buildJspApiPayParams, which builds the parameters a client needs to
 * start payment. Both parse methods take the serial, request id, timestamp, nonce and signature,
 * and may throw any Exception.
 */
package cn.mirevo.trade.sal.dorm.service;

import cn.mirevo.trade.sal.dorm.dto.resp.PayParamsResp;

import com.wechat.pay.java.service.payments.jsapi.model.PrepayRequest;
import com.wechat.pay.java.service.payments.jsapi.model.PrepayResponse;
import com.wechat.pay.java.service.payments.model.Transaction;
import com.wechat.pay.java.service.refund.model.CreateRequest;
import com.wechat.pay.java.service.refund.model.Refund;
import com.wechat.pay.java.service.refund.model.RefundNotification;

public interface WeixinPayService {

    PrepayResponse prepay(PrepayRequest request);

    Transaction queryOrderByOutTradeNo(String outTradeNo);

    /**
     * 关闭订单
     */
    void closeOrder(String outTradeNo);

    // 在回调控制器中验签并解密报文
    Transaction parseWeixinPayMsg(String wechatPaySerial, String requestId, String timestamp, String nonce, String signature) throws Exception;

    Refund applyRefund(CreateRequest request);

    // 在回调控制器中验签并解密报文
    RefundNotification parseWeixinRefundMsg(String wechatPaySerial, String requestId, String timestamp, String nonce, String signature) throws Exception;

    /**
     * 构建jsapi支付需要的参数
     */
    PayParamsResp buildJspApiPayParams(String prepayId);
}
