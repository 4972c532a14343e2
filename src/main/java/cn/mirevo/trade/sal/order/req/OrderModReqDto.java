/*
 * Edit request for an order that reuses every field and check of the add request. It adds the
 * order number, a confine value and a required student id.
 */
package cn.mirevo.trade.sal.order.req;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class OrderModReqDto extends OrderAddReqDto {
    private String orderNo;

    private Integer confineValue;

    @Override
    public void validateParam(String orderNo) {
        Preconditions.checkArgument(StringUtils.isNotBlank(orderNo), "订单编号不能为空");
        super.validateParam(orderNo);
        this.getStudentDto().validateParams();
        Preconditions.checkArgument(Objects.nonNull(this.getStudentDto().getId()), "学员id不能为空");
    }
}
