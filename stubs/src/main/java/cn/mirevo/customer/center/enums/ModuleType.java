// Stand-in for the customer center client (cn.mirevo.customer.center): module a customer event comes from; its code is the constant's name.
package cn.mirevo.customer.center.enums;

public enum ModuleType {
    TRADE("交易"),
    ;

    private final String desc;

    ModuleType(String desc) {
        this.desc = desc;
    }

    public String getCode() {
        return name();
    }

    public String getDesc() {
        return desc;
    }
}
