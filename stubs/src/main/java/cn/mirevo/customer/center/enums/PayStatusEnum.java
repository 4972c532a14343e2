// Stand-in for the customer center client (cn.mirevo.customer.center): pay status of a customer's order (not the trade enum of the same name); its code is the constant's name.
package cn.mirevo.customer.center.enums;

public enum PayStatusEnum {
    UNPAID,
    PAYING,
    PAID,
    PART_PAID,
    CANCELED,
    REFUND,
    ;

    public String getValue() {
        return name();
    }
}
