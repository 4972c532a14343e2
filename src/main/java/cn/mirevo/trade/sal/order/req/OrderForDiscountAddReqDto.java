/*
 * Carries the input for an order that buys a discount; validateParams checks the student,
 * discount, deposit and sales person in order.
 */
package cn.mirevo.trade.sal.order.req;

import cn.mirevo.trade.sal.order.dto.StudentDto;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class OrderForDiscountAddReqDto {

    private StudentDto studentDto;

    /**
     * 要购买的优惠编号
     */
    private String discountNo;

    /**
     * 定金金额
     */
    private Long frontMoney;

    /**
     * 成单人id
     */
    private Long salesId;

    private Long performanceNodeId;

    private String remark;

    public void validateParams() {
        Preconditions.checkArgument(studentDto != null, "学员信息不能为空");
        // This must follow the null check, or a missing student would throw NullPointerException.
        studentDto.validateParams();
        Preconditions.checkArgument(StringUtils.isNotBlank(discountNo), "要购买的优惠不能为空");
        Preconditions.checkArgument(Objects.nonNull(frontMoney), "定金不能为空");
        // The check above prevents a null unboxing here; a deposit of 0 passes.
        Preconditions.checkArgument(frontMoney >= 0, "定金需要大于等于0");
        Preconditions.checkArgument(Objects.nonNull(salesId), "成单人id不能为空");
    }
}
