/*
 * Request for modifying a discount: it reuses every add-request field and check, and also requires
 * the number of the discount being changed.
 */
package cn.mirevo.trade.sal.discount.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;

/**
 * 修改优惠信息的入参
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class DiscountModReqDto extends DiscountAddReqDto {

    /**
     * 优惠信息编号
     */
    private String discountNo;

    @Override
    public void validateParams() {
        super.validateParams();
        Preconditions.checkArgument(StringUtils.isNotBlank(discountNo), "优惠编号不能为空");
    }
}
