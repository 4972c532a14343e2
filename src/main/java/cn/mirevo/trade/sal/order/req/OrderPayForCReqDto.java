/*
 * Carries a student-side payment for an order.
 */
package cn.mirevo.trade.sal.order.req;

import com.google.common.base.Preconditions;
import lombok.Data;
import org.apache.commons.lang3.StringUtils;

import java.util.Objects;

/**
 * 学员端订单支付
 */
@Data
public class OrderPayForCReqDto {

    private String orderNo;

    private Long amount;

    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(orderNo), "订单编号不能为空");
        // Null is checked before the comparison, so a missing amount fails with this message
        // rather than an unboxing error; zero also fails.
        Preconditions.checkArgument(Objects.nonNull(amount) && amount > 0, "支付金额需大于0");
    }
}
