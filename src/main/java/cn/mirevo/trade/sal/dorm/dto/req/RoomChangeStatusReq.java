/*
 * Carries a batch of room ids and one status to apply to all of them.
 */
package cn.mirevo.trade.sal.dorm.dto.req;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 修改房间状态请求
 */
@Data
public class RoomChangeStatusReq {

    /**
     * 房间ids
     */
    private List<Long> ids;

    /**
     * 状态 0:不可用 1:可用
     */
    private Integer status;

    /**
     * Requires a non-empty id list and a status; the status here is not limited to the documented
     * values 0 and 1.
     */
    public void validateParams() {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(ids), "房间ids不能为空");
        Preconditions.checkArgument(status != null, "状态不能为空");
    }
}
