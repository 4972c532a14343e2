// Stand-in for the payment service client (cn.mirevo.pay.business): channel of a pay order.
package cn.mirevo.pay.business.enums;

/**
 * The values are the stand-in's own numbering (the payment service's codes are not in this code);
 * 0 stays free: the trade service uses it for payments outside the payment service.
 */
public enum PayChannelType {
    WEIXIN_H5(1, "微信H5支付"),
    WEIXIN_NATIVE(2, "微信扫码支付"),
    WEIXIN_JSAPI(3, "微信JSAPI支付"),
    ALIPAY_PRE_CREATE(4, "支付宝扫码支付"),
    ALIPAY_WAP(5, "支付宝手机网站支付"),
    ALIPAY_PAGE(6, "支付宝电脑网站支付"),
    ;

    private final int value;

    private final String desc;

    PayChannelType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    public static PayChannelType get(Integer value) {
        if (value == null) {
            return null;
        }
        for (PayChannelType item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
