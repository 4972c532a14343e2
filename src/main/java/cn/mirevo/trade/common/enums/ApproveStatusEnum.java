/*
 * Approval-status codes with labels; the static block registers each constant in cache under its
 * code so get maps a stored int back to a constant.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum ApproveStatusEnum implements EnumService {
    UNKNOWN(0, "未知"),
    IN_APPROVAL(1, "审批中"),
    PASSED(2, "已通过"),
    REFUSED(3, "已驳回"),
    UNDO(4, "已撤销"),
    /**
     * Codes are not contiguous: 5, 8 and 9 are unassigned, so get(5) returns null.
     */
    PASSED_UNDO(6, "通过后撤销"),
    DELETED(7, "已删除"),
    PAID(10, "已支付"),
    REFUND(11, "已退回"),
    ADD_SIGN(12, "已加签");

    private int value;
    private String name;
    private static final Map<Integer, ApproveStatusEnum> cache = new HashMap<>();

    static {
        for (ApproveStatusEnum item : ApproveStatusEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    ApproveStatusEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    @Override
    public int getValue() {
        return this.value;
    }

    @Override
    public String getDesc() {
        return this.name;
    }

    /**
     * Any unlisted code yields null rather than UNKNOWN.
     */
    public static ApproveStatusEnum get(int value) {
        return cache.get(value);
    }
}
