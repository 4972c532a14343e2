/*
 * Carries a status and the course codes to take online or offline. validate() throws
 * IllegalArgumentException when either is missing.
 */
package cn.mirevo.trade.sal.course.dto.req;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description: 批量课程上下线
 */

@Data
public class BatchUpdateStatusReqDto {

    /**
     * 状态
     */
    private Integer status;

    /**
     * 课程Code
     */
    private List<String> courseCodes;

    /**
     * 校验
     */
    public void validate() {
        // Status is checked first, so a request that lacks both reports the status message.
        Preconditions.checkArgument(Objects.nonNull(status),"上下线状态不能为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(courseCodes),"课程codes不正确");
    }
}
