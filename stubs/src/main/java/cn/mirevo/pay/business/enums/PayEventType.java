// Stand-in for the payment service client (cn.mirevo.pay.business): type of a pay event; its code is the constant's name.
package cn.mirevo.pay.business.enums;

public enum PayEventType {
    RefundAuditPass("退款审核通过"),
    RefundAuditReject("退款审核驳回"),
    RefundMarkDeal("退款已标记打款"),
    TransAuditPass("转账审核通过"),
    TransAuditReject("转账审核驳回"),
    TransWrongAccount("转账账户有误"),
    TransMarkDeal("转账已标记打款"),
    ;

    private final String desc;

    PayEventType(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public static PayEventType getByType(String type) {
        for (PayEventType item : values()) {
            if (item.name().equals(type)) {
                return item;
            }
        }
        return null;
    }
}
