/*
 * Carries the id of a checkout task to delete; validateParams rejects a null taskId with
 * IllegalArgumentException.
 */
package cn.mirevo.trade.sal.dorm.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

/**
 * 删除退房任务请求
 */
@Data
public class CheckoutTaskDelReq {

    private Long taskId;

    public void validateParams() {
        Preconditions.checkArgument(taskId != null, "任务id不能为空");
    }
}
