/*
 * Names the kinds of data a rule can refer to, and exposes the subset productId and productSpecId
 * that is used for supply.
 */
package cn.mirevo.trade.sal.common.enums;

import com.google.common.collect.Sets;

import java.util.Set;

public enum DataTypeEnum {
    amount,

    productId,

    productSpecId,

    examTypeCode;

    private static final Set<String> supplyDataTypes;
    static {
        supplyDataTypes = Sets.newHashSet(
                productId.name(), productSpecId.name()
        );
    }

    /**
     * Returns the shared set itself rather than a copy, so any change a caller makes is seen by
     * all later callers.
     */
    public static Set<String> getSupplyDataTypes() {
        return supplyDataTypes;
    }
}
