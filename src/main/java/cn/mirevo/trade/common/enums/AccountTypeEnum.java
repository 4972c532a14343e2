/*
 * Maps stored integer account-type codes to constants with labels; a static block indexes every
 * constant by getValue so get resolves a code in one lookup.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum AccountTypeEnum implements EnumService {
    BANK_CARD(1, "银行卡帐号"),
    ALIPAY_ACCOUNT(2, "支付宝账号");

    private final int id;
    private final String name;
    /**
     * Filled once in the static block; get returns null for any code other than 1 or 2.
     */
    private static final Map<Integer, AccountTypeEnum> cache = new HashMap<>(2);

    static {
        for (AccountTypeEnum item : AccountTypeEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    AccountTypeEnum(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int getValue() {
        return this.id;
    }

    @Override
    public String getDesc() {
        return this.name;
    }
    
    public static AccountTypeEnum get(int status) {
        return cache.get(status);
    }
};
