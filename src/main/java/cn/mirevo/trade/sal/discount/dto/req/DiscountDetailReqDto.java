/*
 * Request carrying the discount number whose details are wanted; validateParams rejects a null,
 * empty or whitespace-only number with IllegalArgumentException.
 */
package cn.mirevo.trade.sal.discount.dto.req;

import com.google.common.base.Preconditions;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Setter
@Getter
@EqualsAndHashCode
@ToString
public class DiscountDetailReqDto {
    /**
     * 优惠编号
     */
    private String discountNo;

    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(discountNo),
                "优惠编号不能为空");
    }
}
