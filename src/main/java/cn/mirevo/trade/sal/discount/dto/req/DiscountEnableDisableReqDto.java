/*
 * Carries the discount number and the enable/disable value for one request, and validateParams
 * rejects a blank number, a null value or a value unknown to CommonStatusEnum.
 */
package cn.mirevo.trade.sal.discount.dto.req;

import cn.mirevo.trade.common.enums.CommonStatusEnum;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 启用/禁用
 */
@Data
public class DiscountEnableDisableReqDto {

    /**
     * 优惠编号
     */
    private String discountNo;

    /**
     * 是否启用
     */
    private Integer isEnabled;

    /**
     * 参数校验
     */
    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(this.discountNo), "优惠编号不能为空");
        Preconditions.checkArgument(Objects.nonNull(this.isEnabled), "启用/禁用值不能为空");
        // The next check fails when get returns null for this integer, so only values it maps to a
        // status are accepted.
        CommonStatusEnum commonStatusEnum = CommonStatusEnum.get(this.isEnabled);
        Preconditions.checkArgument(Objects.nonNull(commonStatusEnum), "启用/禁用值不合法");
    }
}
