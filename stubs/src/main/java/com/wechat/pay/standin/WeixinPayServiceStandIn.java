// Stand-in for WeChat Pay v3 (the payment server that the wechatpay-java SDK calls behind WeixinPayService), a billing
// service: keeps the JSAPI orders and the refunds it is sent, in memory. Orders stay unpaid (NOTPAY) and refunds
// PROCESSING; only a test's own call to markPaid(outTradeNo) sets an order paid. The merchant key that signs the JSAPI
// pay parameters is made when the stand-in starts. The pay / refund notifications (parseWeixin*Msg) belong to callback
// endpoints that this program does not have; they are not stood in for.
package com.wechat.pay.standin;

import cn.mirevo.trade.sal.dorm.dto.resp.PayParamsResp;
import cn.mirevo.trade.sal.dorm.service.WeixinPayService;

import com.wechat.pay.java.core.cipher.RSASigner;
import com.wechat.pay.java.core.util.NonceUtil;
import com.wechat.pay.java.service.payments.jsapi.model.PrepayRequest;
import com.wechat.pay.java.service.payments.jsapi.model.PrepayResponse;
import com.wechat.pay.java.service.payments.model.Transaction;
import com.wechat.pay.java.service.payments.model.TransactionAmount;
import com.wechat.pay.java.service.payments.model.TransactionPayer;
import com.wechat.pay.java.service.refund.model.Amount;
import com.wechat.pay.java.service.refund.model.CreateRequest;
import com.wechat.pay.java.service.refund.model.Refund;
import com.wechat.pay.java.service.refund.model.RefundNotification;
import com.wechat.pay.java.service.refund.model.Status;

import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class WeixinPayServiceStandIn implements WeixinPayService {

    private static final DateTimeFormatter RFC3339 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    /** Started from the clock, so that runs against the same database do not reuse numbers. */
    private static final AtomicLong LAST_NUM = new AtomicLong(System.currentTimeMillis());

    /** outTradeNo -> order */
    private static final Map<String, Transaction> ORDERS = new ConcurrentHashMap<>();

    /** outTradeNo -> prepay id */
    private static final Map<String, String> PREPAY_IDS = new ConcurrentHashMap<>();

    /** outRefundNo -> refund */
    private static final Map<String, Refund> REFUNDS = new ConcurrentHashMap<>();

    private final RSASigner signer;

    @Value("${weixin.pay.appid}")
    private String appId;

    @Value("${weixin.pay.mchid}")
    private String mchId;

    public WeixinPayServiceStandIn() throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.signer = new RSASigner("stand-in", generator.generateKeyPair().getPrivate());
    }

    /**
     * Places an unpaid order under the caller's outTradeNo; placing it again while unpaid gives the same prepay id.
     */
    @Override
    public PrepayResponse prepay(PrepayRequest request) {
        Transaction order = ORDERS.computeIfAbsent(request.getOutTradeNo(), outTradeNo -> {
            Transaction transaction = new Transaction();
            transaction.setAppid(request.getAppid() != null ? request.getAppid() : appId);
            transaction.setMchid(request.getMchid() != null ? request.getMchid() : mchId);
            transaction.setOutTradeNo(outTradeNo);
            transaction.setTradeType(Transaction.TradeTypeEnum.JSAPI);
            transaction.setTradeState(Transaction.TradeStateEnum.NOTPAY);
            TransactionAmount amount = new TransactionAmount();
            amount.setTotal(request.getAmount().getTotal());
            amount.setCurrency("CNY");
            transaction.setAmount(amount);
            TransactionPayer payer = new TransactionPayer();
            payer.setOpenid(request.getPayer().getOpenid());
            transaction.setPayer(payer);
            PREPAY_IDS.put(outTradeNo, "wx" + LAST_NUM.incrementAndGet());
            return transaction;
        });
        if (order.getTradeState() != Transaction.TradeStateEnum.NOTPAY) {
            throw new IllegalStateException("ORDERPAID 或 ORDER_CLOSED: 订单" + request.getOutTradeNo() + "状态为" + order.getTradeState());
        }
        PrepayResponse response = new PrepayResponse();
        response.setPrepayId(PREPAY_IDS.get(request.getOutTradeNo()));
        return response;
    }

    /**
     * The order's state: NOTPAY unless it was closed, refunded or a test marked it paid; an order this server never
     * got is not paid either.
     */
    @Override
    public Transaction queryOrderByOutTradeNo(String outTradeNo) {
        Transaction order = ORDERS.get(outTradeNo);
        if (order == null) {
            order = new Transaction();
            order.setMchid(mchId);
            order.setOutTradeNo(outTradeNo);
            order.setTradeState(Transaction.TradeStateEnum.NOTPAY);
        }
        return order;
    }

    /**
     * Closes an unpaid order; a paid one stays paid.
     */
    @Override
    public void closeOrder(String outTradeNo) {
        ORDERS.computeIfPresent(outTradeNo, (no, order) -> {
            if (order.getTradeState() == Transaction.TradeStateEnum.NOTPAY) {
                order.setTradeState(Transaction.TradeStateEnum.CLOSED);
            }
            return order;
        });
    }

    @Override
    public Transaction parseWeixinPayMsg(String wechatPaySerial, String requestId, String timestamp, String nonce, String signature) {
        throw new UnsupportedOperationException("微信支付回调不在本程序内");
    }

    /**
     * Takes a refund of a paid order (status PROCESSING); the same outRefundNo gives the same refund. An order that is
     * not paid cannot be refunded.
     */
    @Override
    public Refund applyRefund(CreateRequest request) {
        Refund existing = REFUNDS.get(request.getOutRefundNo());
        if (existing != null) {
            return existing;
        }
        Transaction order = ORDERS.get(request.getOutTradeNo());
        if (order == null || (order.getTradeState() != Transaction.TradeStateEnum.SUCCESS
                && order.getTradeState() != Transaction.TradeStateEnum.REFUND)) {
            throw new IllegalStateException("NOT_ENOUGH: 订单" + request.getOutTradeNo() + "未支付，不能退款");
        }
        Refund refund = new Refund();
        refund.setRefundId(String.valueOf(LAST_NUM.incrementAndGet()));
        refund.setOutRefundNo(request.getOutRefundNo());
        refund.setOutTradeNo(request.getOutTradeNo());
        refund.setTransactionId(order.getTransactionId());
        refund.setStatus(Status.PROCESSING);
        refund.setCreateTime(now());
        Amount amount = new Amount();
        amount.setTotal(request.getAmount().getTotal());
        amount.setRefund(request.getAmount().getRefund());
        amount.setCurrency(request.getAmount().getCurrency());
        refund.setAmount(amount);
        REFUNDS.put(request.getOutRefundNo(), refund);
        order.setTradeState(Transaction.TradeStateEnum.REFUND);
        return refund;
    }

    @Override
    public RefundNotification parseWeixinRefundMsg(String wechatPaySerial, String requestId, String timestamp, String nonce, String signature) {
        throw new UnsupportedOperationException("微信退款回调不在本程序内");
    }

    /**
     * The wx.requestPayment parameters of a prepay id, signed (RSA, SHA256) with the merchant key over
     * appId, timeStamp, nonceStr and package, one a line.
     */
    @Override
    public PayParamsResp buildJspApiPayParams(String prepayId) {
        PayParamsResp resp = new PayParamsResp();
        resp.setAppId(appId);
        resp.setTimeStamp(String.valueOf(System.currentTimeMillis() / 1000));
        resp.setNonceStr(NonceUtil.createNonce(32));
        resp.setPackageVal("prepay_id=" + prepayId);
        resp.setSignType("RSA");
        String message = resp.getAppId() + "\n" + resp.getTimeStamp() + "\n" + resp.getNonceStr() + "\n" + resp.getPackageVal() + "\n";
        resp.setPaySign(signer.sign(message).getSign());
        return resp;
    }

    /**
     * For tests only: the payer has paid this order (an order this server never got is taken as paid as well).
     */
    public static void markPaid(String outTradeNo) {
        Transaction order = ORDERS.computeIfAbsent(outTradeNo, no -> {
            Transaction transaction = new Transaction();
            transaction.setOutTradeNo(no);
            return transaction;
        });
        order.setTradeState(Transaction.TradeStateEnum.SUCCESS);
        order.setTransactionId(String.valueOf(LAST_NUM.incrementAndGet()));
        order.setSuccessTime(now());
    }

    /**
     * The refund taken under this outRefundNo, null if none.
     */
    public static Refund getRefund(String outRefundNo) {
        return REFUNDS.get(outRefundNo);
    }

    private static String now() {
        return OffsetDateTime.now(ZoneOffset.ofHours(8)).format(RFC3339);
    }
}
