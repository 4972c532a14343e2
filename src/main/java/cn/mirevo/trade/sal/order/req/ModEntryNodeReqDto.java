/*
 * Request to change an order's entry node, naming it by both id and name.
 */
package cn.mirevo.trade.sal.order.req;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class ModEntryNodeReqDto {

    private Long entryNodeId;

    private String entryNodeName;

    private String orderNo;

    /**
     * Checks run in order, so the first missing field decides the message; the name is only
     * null-checked, so an empty name passes.
     */
    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNoneBlank(orderNo), "订单编号不能为空");
        Preconditions.checkArgument(Objects.nonNull(entryNodeId), "报名分校Id不能为空");
        Preconditions.checkArgument(Objects.nonNull(entryNodeName), "报名分校名称不能为空");
    }
}
