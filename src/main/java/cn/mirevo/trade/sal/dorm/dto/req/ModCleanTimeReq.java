/*
 * Batch request that sets one cleaning time on many rooms, with a check that both fields are
 * given.
 */
package cn.mirevo.trade.sal.dorm.dto.req;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 修改打扫时间请求
 *
 */
@Data
public class ModCleanTimeReq {

    /**
     * 房间ids
     */
    private List<Long> ids;

    /**
     * 打扫时间
     */
    private Date cleanTime;

    public void validateParams() {
        // Guava's checkArgument throws IllegalArgumentException with this message when ids is null
        // or empty.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(ids), "房间ids不能为空");
        Preconditions.checkArgument(cleanTime != null, "打扫时间不能为空");
    }
}
