// Stand-in for the CRM client (cn.mirevo.crm.common): how new leads are allocated; its code is the constant's name.
package cn.mirevo.crm.common.enums;

public enum RawLeadsAllocRule {
    INNER_SYSTEM,
    ;

    public String getValue() {
        return name();
    }
}
