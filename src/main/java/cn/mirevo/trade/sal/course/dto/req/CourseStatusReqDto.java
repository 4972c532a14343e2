/*
 * Validates a course status change: the code must be non-blank and at most 48 characters, status
 * must be 1 or 2, and the reason is optional.
 */
package cn.mirevo.trade.sal.course.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class CourseStatusReqDto {

    private String courseCode;
    private Integer status;
    private String offlineReason;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(courseCode) && courseCode.length() <= 48, "课程编码不合法");
        Preconditions.checkArgument(status != null
                && (status.intValue() == 1
                    || status.intValue() == 2),
                "更新状态参数不合法");
        // A null or blank reason skips the length check; a 513-character reason fails, 512 passes.
        if (StringUtils.isNotBlank(offlineReason)) {
            Preconditions.checkArgument(offlineReason.length() <= 512, "下架原因不合法");
        }
    }
}
