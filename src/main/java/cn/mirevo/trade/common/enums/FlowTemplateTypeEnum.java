/*
 * Maps each application (flow template) type to a fixed integer code and a Chinese label. It also
 * keeps a static cache for looking up a constant by code, and two public lists that group template
 * codes. The cache is filled once at class initialization from values(), after all constants
 * exist, so get works as soon as the enum is loaded.
 */
package cn.mirevo.trade.common.enums;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 申请类型
 */
public enum FlowTemplateTypeEnum implements EnumService {
    PRODUCT_ONLINE(1, "产品上线"),
    RECORD_SCORE(2, "录成绩"),
    REFUND(3, "退款"),
    FEEDBACK(4, "反馈"),
    DISCOUNT(5, "优惠申请"),
    ABANDON_CONTRACT_APPLY(6, "废除合同申请"),
    CHARGE_MAN_FEEDBACK(7, "教务反馈申请"),
    ADJUST_REFUND(8, "调账退款审批"),
    BORROW_MONEY_APPLY(9, "借款申请"),
    FEE_APPLY_FOR_OPEN_CLASS(10, "费用报销（开班成本）"),
    FEE_APPLY_FOR_MANAGEMENT(11, "费用报销（行政管理费用）"),
    FEE_APPLY_FOR_TRAVEL(12, "费用报销（员工差旅费用）"),
    FEE_APPLY_FOR_TEACHER(13, "费用报销（教师费用）"),
    FEE_APPLY_FOR_STUDENT_AWARD(14, "学员推荐奖励"),
    FEE_APPLY_FOR_RESEARCH(15, "费用报销（研发费用）"),
    FEE_APPLY_FOR_MARKET(16, "费用报销（市场费用）"),
    FEE_APPLY_FOR_ACCOUNTANT(17, "财务专用打款"),
    FEE_APPLY_FOR_ONLINE_COURSE_REFUND(18, "网课退费"),
    FEE_PAY_BACK(19, "还款申请"),
    FEE_DEPOSIT_APPLY(20, "押金申请"),
    FEE_DEPOSIT_RETURN(21, "押金归还"),
    FEE_LOAN_TRANSFER_APPLY(22, "借款转移申请"),
    FEE_APPLY_FOR_PROPERTY(23, "房租物业及装修费用申请"),
    FEE_APPLY_FOR_FIXED_ASSETS(24, "固定资产"),
    ;

    /**
     * Integer code returned by getValue; codes run from 1 through 24 with no gaps, one per
     * constant.
     */
    private int value;

    private String name;

    /**
     * Index from code to constant; every code is distinct, so no put overwrites an earlier entry.
     */
    private static final Map<Integer, FlowTemplateTypeEnum> cache;

    static {
        cache = new HashMap<>();
        for (FlowTemplateTypeEnum item : FlowTemplateTypeEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    FlowTemplateTypeEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return name;
    }

    /**
     * Returns null for a code outside 1–24, such as get(0) or get(25), so callers must check the
     * result for null.
     */
    public static FlowTemplateTypeEnum get(int value) {
        return cache.get(value);
    }

    /**
     * Holds codes 9 through 24, sixteen in all: every constant from BORROW_MONEY_APPLY onward. It
     * is declared after the constants, so each getValue call here reads an already constructed
     * constant.
     */
    public static List<Integer> applyTemplateIds = Lists.newArrayList(
        FlowTemplateTypeEnum.BORROW_MONEY_APPLY.getValue(),
        FlowTemplateTypeEnum.FEE_APPLY_FOR_OPEN_CLASS.getValue(),
        FlowTemplateTypeEnum.FEE_APPLY_FOR_MANAGEMENT.getValue(),
        FlowTemplateTypeEnum.FEE_APPLY_FOR_TRAVEL.getValue(),
        FlowTemplateTypeEnum.FEE_APPLY_FOR_TEACHER.getValue(),
        FlowTemplateTypeEnum.FEE_APPLY_FOR_STUDENT_AWARD.getValue(),
        FlowTemplateTypeEnum.FEE_APPLY_FOR_RESEARCH.getValue(),
        FlowTemplateTypeEnum.FEE_APPLY_FOR_MARKET.getValue(),
        FlowTemplateTypeEnum.FEE_APPLY_FOR_ACCOUNTANT.getValue(),
        FlowTemplateTypeEnum.FEE_APPLY_FOR_ONLINE_COURSE_REFUND.getValue(),
        FlowTemplateTypeEnum.FEE_PAY_BACK.getValue(),
        FlowTemplateTypeEnum.FEE_DEPOSIT_APPLY.getValue(),
        FlowTemplateTypeEnum.FEE_DEPOSIT_RETURN.getValue(),
        FlowTemplateTypeEnum.FEE_LOAN_TRANSFER_APPLY.getValue(),
        FlowTemplateTypeEnum.FEE_APPLY_FOR_PROPERTY.getValue(),
        FlowTemplateTypeEnum.FEE_APPLY_FOR_FIXED_ASSETS.getValue()
    );

    /**
     * Holds codes 19, 21 and 22, which are FEE_PAY_BACK, FEE_DEPOSIT_RETURN and
     * FEE_LOAN_TRANSFER_APPLY; every one of them also appears in applyTemplateIds.
     */
    public static List<Integer> notNeedPayTemplateIds = Lists.newArrayList(

        FlowTemplateTypeEnum.FEE_PAY_BACK.getValue(),
        FlowTemplateTypeEnum.FEE_DEPOSIT_RETURN.getValue(),
        FlowTemplateTypeEnum.FEE_LOAN_TRANSFER_APPLY.getValue()
    );
}
