/*
 * Holds order numbers. validateParams throws IllegalArgumentException when the list is null or
 * empty.
 */
package cn.mirevo.trade.sal.teaching.info.dto.req;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

@Data
public class OrderNoReqDto {

    private List<String> orderNos;

    public void validateParams() {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(this.orderNos), "订单编号不能为空");
    }
}
