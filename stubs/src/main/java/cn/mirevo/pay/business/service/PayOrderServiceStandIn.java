// Stand-in for the payment service (cn.mirevo.pay.business): keeps the pay orders it creates; unpaid unless a test marks one paid.
// Each gets a pay page on this machine (PAY_PAGE + its number) and the extra data its channel pays with; nothing there pays.
package cn.mirevo.pay.business.service;

import cn.mirevo.pay.business.dto.request.OrderCloseRequest;
import cn.mirevo.pay.business.dto.request.OrderQueryRequest;
import cn.mirevo.pay.business.dto.request.OrderRequest;
import cn.mirevo.pay.business.dto.response.BaseResponse;
import cn.mirevo.pay.business.dto.response.OrderCloseData;
import cn.mirevo.pay.business.dto.response.OrderData;
import cn.mirevo.pay.business.dto.response.OrderQueryData;
import cn.mirevo.pay.business.enums.PayChannelType;
import cn.mirevo.pay.business.status.OrderStatus;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.springframework.stereotype.Service;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Service
public class PayOrderServiceStandIn implements PayOrderService {

    public static final String PAY_PAGE = "http://127.0.0.1/pay/order/";

    /**
     * Started from the clock, so that runs against the same database do not reuse numbers.
     */
    private final AtomicLong lastOrderNum = new AtomicLong(System.currentTimeMillis());

    private final Map<String, OrderRequest> orders = new ConcurrentHashMap<>();

    private final Map<String, OrderStatus> statuses = new ConcurrentHashMap<>();

    /**
     * Creates an unpaid pay order; its number is the stand-in's counter. Its pay page is what a payer scans or opens;
     * Alipay's web channels get a form that opens the page (body), WeChat JSAPI the parameters of its pay call.
     */
    @Override
    public BaseResponse<OrderData> order(OrderRequest request) {
        String orderNum = String.valueOf(lastOrderNum.incrementAndGet());
        orders.put(orderNum, request);
        statuses.put(orderNum, OrderStatus.UNPAID);
        OrderData data = new OrderData();
        data.setOrderNum(orderNum);
        data.setJumpUrl(PAY_PAGE + orderNum);
        Map<String, Object> extraData = new HashMap<>();
        PayChannelType channelType = PayChannelType.get(request.getChannelType());
        if (channelType == PayChannelType.ALIPAY_WAP || channelType == PayChannelType.ALIPAY_PAGE) {
            extraData.put("body", "<form name=\"punchout_form\" method=\"post\" action=\"" + data.getJumpUrl()
                    + "\"></form><script>document.forms[0].submit();</script>");
        } else if (channelType == PayChannelType.WEIXIN_JSAPI) {
            JSONObject params = request.getParams() == null ? new JSONObject() : JSON.parseObject(request.getParams());
            extraData.put("appId", params.get("wxAppId"));
            extraData.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
            extraData.put("nonceStr", UUID.randomUUID().toString().replace("-", ""));
            extraData.put("package", "prepay_id=" + orderNum);
            extraData.put("signType", "RSA");
        }
        data.setExtraData(extraData);
        return success(data);
    }

    /**
     * Status of a pay order: unpaid unless it was closed or a test marked it paid.
     */
    @Override
    public BaseResponse<OrderQueryData> queryOrder(OrderQueryRequest request) {
        OrderQueryData data = new OrderQueryData();
        data.setOrderStatus(statuses.getOrDefault(request.getOrderNum(), OrderStatus.UNPAID));
        return success(data);
    }

    /**
     * Closes a pay order that is not paid; a paid one stays paid.
     */
    @Override
    public BaseResponse<OrderCloseData> closeOrder(OrderCloseRequest request) {
        OrderStatus status = statuses.getOrDefault(request.getOrderNum(), OrderStatus.UNPAID);
        if (status != OrderStatus.PAID) {
            status = OrderStatus.CLOSED;
            statuses.put(request.getOrderNum(), status);
        }
        OrderCloseData data = new OrderCloseData();
        data.setOrderStatus(status);
        return success(data);
    }

    /**
     * For tests only: the payer has paid this pay order.
     */
    public void markPaid(String orderNum) {
        statuses.put(orderNum, OrderStatus.PAID);
    }

    private static <T> BaseResponse<T> success(T data) {
        BaseResponse<T> response = new BaseResponse<>();
        response.setSuccess(true);
        response.setData(data);
        return response;
    }
}
