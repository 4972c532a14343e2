// Stand-in for the CRM client (cn.mirevo.crm.common): where leads come from; its code is the constant's name.
package cn.mirevo.crm.common.enums;

public enum SourceType {
    TRADE_SYNC,
    ;

    public String getValue() {
        return name();
    }
}
