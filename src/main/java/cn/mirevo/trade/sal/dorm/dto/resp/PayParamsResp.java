/*
 * Holds the fields the WeChat JSAPI payment call needs, serialized by Jackson.
 */
package cn.mirevo.trade.sal.dorm.dto.resp;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * 微信JSAPI调起支付(wx.requestPayment)所需参数
 */
@Data
public class PayParamsResp {

    private String appId;

    private String timeStamp;

    private String nonceStr;

    /**
     * Renamed in JSON because package is a Java keyword and cannot be used as a field name.
     */
    @JsonProperty("package")
    private String packageVal;

    private String signType;

    private String paySign;
}
