// Stand-in for the customer center client (cn.mirevo.customer.center): refund state of a customer's order (not the trade enum of the same name); its code is the constant's name.
package cn.mirevo.customer.center.enums;

public enum RefundStatusEnum {
    NONE,
    TRANSFERRING,
    TRANSFERRED,
    REFUNDING,
    REFUNDED,
    ;

    public String getValue() {
        return name();
    }
}
