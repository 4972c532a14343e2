/*
 * Request to list the orders linked to a class session by order number; validateParams rejects a
 * null, empty or whitespace order number.
 */
package cn.mirevo.trade.sal.teaching.info.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * OMS班次关联STL订单数据列表 ReqDto
 */
@Data
public class ClassCourseOrderListReqDto {

    /**
     * 订单编号，required
     */
    private String orderNo;

    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(orderNo), "订单编号不能为空");
    }

}
