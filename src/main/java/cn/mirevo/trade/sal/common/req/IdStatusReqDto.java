/*
 * Request body naming one record by id and the enabled state to set on it.
 */
package cn.mirevo.trade.sal.common.req;

import cn.mirevo.trade.common.enums.CommonStatusEnum;

import com.google.common.base.Preconditions;

import lombok.Data;

@Data
public class IdStatusReqDto {

    private Long id;

    /**
     * 是否启用：0 禁用，1 启用
     */
    private Integer isEnabled;

    /**
     * 参数校验
     */
    public void validateParams() {
        Preconditions.checkArgument(id != null, "id不能为空");
        // The null check comes first, so CommonStatusEnum.get never receives null, and any code it
        // cannot resolve also fails.
        Preconditions.checkArgument(isEnabled != null && CommonStatusEnum.get(isEnabled) != null, "启用状态不合法");
    }
}
