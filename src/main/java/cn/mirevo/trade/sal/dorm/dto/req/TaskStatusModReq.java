/*
 * Carries a batch of task ids, a target status and an optional remark shared by all of those
 * tasks.
 */
package cn.mirevo.trade.sal.dorm.dto.req;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 修改任务状态请求
 */
@Data
public class TaskStatusModReq {

    /**
     * 任务ids
     */
    private List<Long> taskIds;

    /**
     * 状态
     */
    private Integer status;

    /**
     * 备注
     */
    private String remark;

    /**
     * A null or empty taskIds list fails first; remark is never checked, so it may be null.
     */
    public void validateParams() {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(taskIds), "任务ids不能为空");
        Preconditions.checkArgument(status != null, "状态不能为空");
    }
}
