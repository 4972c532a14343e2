/*
 * Carries a bed id and a new status; validateParams only checks that both are present and leaves
 * the status value itself unchecked.
 */
package cn.mirevo.trade.sal.dorm.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

/**
 * 修改床位状态请求
 */
@Data
public class DormBedModStatusReq {

    private Long id;

    private Integer status;

    public void validateParams() {
        Preconditions.checkArgument(id != null, "床位id不能为空");
        Preconditions.checkArgument(status != null, "状态不能为空");
    }
}
