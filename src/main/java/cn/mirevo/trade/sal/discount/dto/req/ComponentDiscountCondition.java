package cn.mirevo.trade.sal.discount.dto.req;

import cn.mirevo.trade.common.enums.DiscountTypeEnum;

import lombok.Data;

/**
 * 组合优惠的子优惠条件
 */
@Data
public class ComponentDiscountCondition {
    /**
     * 子优惠类型
     * @see DiscountTypeEnum
     */
    private Integer type;
    /**
     * 优惠条件
     */
    private String condition;
    /**
     * 指定学员的手机号
     */
    private String mobile;
    /**
     * 指定学员的姓名
     */
    private String studentName;
}
