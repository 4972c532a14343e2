/*
 * Discount-type codes 1 to 10, each with a label and an int flag; get resolves a stored code so a
 * caller can then read the flag through getIsCanUseComponent.
 */
package cn.mirevo.trade.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum DiscountTypeEnum implements EnumService {
    OLD_STUDENT(1,1, "老学员优惠"),
    FRONT_MONEY(2,1, "定金优惠"),
    FULL_PAYMENT(3,1, "全款优惠"),
    FULL_AMOUNT(4,0, "全额优惠"),
    GROUP_DISCOUNT(5,1, "团报优惠"),
    NUMBER_ONE_SCHOLAR(6,1, "状元优惠"),
    SPECIAL_DISCOUNT(7,1, "特殊优惠"),
    OTHER_DISCOUNT(8,0, "其他优惠"),
    COMPONENT_DISCOUNT(9,0,"组合优惠"),
    ACTIVITY_DISCOUNT(10,0,"活动优惠");

    private int value;
    /**
     * Holds 1 or 0 as declared per constant: 1 on types 1, 2, 3, 5, 6 and 7, and 0 on 4, 8, 9 and
     * 10.
     */
    private int isCanUseComponent;
    private String name;
    private static final Map<Integer, DiscountTypeEnum> cache = new HashMap<>();

    static {
        for (DiscountTypeEnum item : DiscountTypeEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    /**
     * The flag is the middle argument, so FULL_AMOUNT(4,0,...) has code 4 and flag 0.
     */
    DiscountTypeEnum(int value, int isCanUseComponent, String name) {
        this.value = value;
        this.isCanUseComponent = isCanUseComponent;
        this.name = name;
    }

    @Override
    public int getValue() {
        return this.value;
    }

    public int getIsCanUseComponent() {
        return this.isCanUseComponent;
    }

    @Override
    public String getDesc() {
        return this.name;
    }

    public static DiscountTypeEnum get(int value) {
        return cache.get(value);
    }
}
