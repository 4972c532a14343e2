// Stand-in for the payment service client (cn.mirevo.pay.business): what a transfer is for; its code is the constant's name.
package cn.mirevo.pay.business.enums;

public enum TransUsageType {
    FOR_STU,
    ;

    public String getType() {
        return name();
    }
}
