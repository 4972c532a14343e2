/*
 * Holds one part-condition of a composite discount: its type, the condition and a display string
 * for each, and the mobile and studentName it applies to.
 */
package cn.mirevo.trade.dal.discount.dto;

import lombok.Data;

/**
 * 组合优惠的子优惠条件
 */
@Data
public class ComponentConditionDto {

    private Integer type;

    private String typeDesc;

    private String condition;

    private String conditionStr;

    private String mobile;

    private String studentName;

}
