/*
 * Request that hands a set of tasks to a new follow-up user, with checks on both fields.
 */
package cn.mirevo.trade.sal.dorm.dto.req;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 转交任务参数
 * 
 */
@Data
public class TransferTaskReq {

    /**
     * 需要转交的任务ids
     */
    private List<Long> taskIds;

    private Long newFollowUserId;

    /**
     * 校验
     */
    public void validateParams() {
        // Checks run in order, so an empty task list is reported before a missing user id.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(taskIds), "需要转交的任务不能为空");
        Preconditions.checkArgument(Objects.nonNull(newFollowUserId), "新的跟进人id不能为空");
    }
}
