// Stand-in for the customer center client (cn.mirevo.customer.center): kind of a customer event; its code is the constant's name.
package cn.mirevo.customer.center.enums;

public enum EventType {
    ADD_MOBILE,
    SIGN_CONTRACT,
    PURCHASE_ORDER,
    PAY_ORDER,
    ORDER_REFUND,
    ;

    public String getCode() {
        return name();
    }
}
