/*
 * Carries one status change for several products at once, and checks that a status and at least
 * one product code are present before use.
 */
package cn.mirevo.trade.sal.product.req;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description: 批量产品上下线
 */
@Data
public class BatchUpdateStatusReqDto {

    /**
     * 状态
     */
    private Integer status;

    /**
     * 产品Code
     */
    private List<String> productCodes;

    /**
     * Throws IllegalArgumentException if status is null or the code list is null or empty; the
     * status value itself is not range-checked.
     */
    public void validateParams() {
        Preconditions.checkArgument(Objects.nonNull(status), "上下线状态不能为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(productCodes), "产品codes不正确");
    }
}
