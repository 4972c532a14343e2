// Stand-in for the payment service client (cn.mirevo.pay.business): kind of a refund detail; its code is the constant's name.
package cn.mirevo.pay.business.enums;

public enum RefundDetailType {
    REFUND,
    TRANS,
    ;

    public static RefundDetailType getByType(String type) {
        for (RefundDetailType item : values()) {
            if (item.name().equals(type)) {
                return item;
            }
        }
        return null;
    }
}
