// Stand-in for the payment service client (cn.mirevo.pay.business): channel of a transfer; its code is the constant's name.
package cn.mirevo.pay.business.enums;

public enum PayTransChannelType {
    PAY_TRANS_TYPE_ZJWSBANK_TO_CLIENT("网商银行转账到客户"),
    ;

    private final String desc;

    PayTransChannelType(String desc) {
        this.desc = desc;
    }

    public String getValue() {
        return name();
    }

    public String getDesc() {
        return desc;
    }

    public static PayTransChannelType get(String value) {
        for (PayTransChannelType item : values()) {
            if (item.name().equals(value)) {
                return item;
            }
        }
        return null;
    }
}
