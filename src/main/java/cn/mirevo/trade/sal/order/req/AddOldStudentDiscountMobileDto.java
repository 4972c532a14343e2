/*
 * Carries one mobile number to add to the returning-student discount; blank or whitespace-only
 * values fail validation.
 */
package cn.mirevo.trade.sal.order.req;

import com.google.common.base.Preconditions;
import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * 添加老学员优惠手机号
 */
@Data
public class AddOldStudentDiscountMobileDto {

    private String mobile;

    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(mobile), "手机号不能为空");
    }
}
