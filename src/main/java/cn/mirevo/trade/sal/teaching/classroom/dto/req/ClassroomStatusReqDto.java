/*
 * Request to set the status of one classroom, picked by number.
 */
package cn.mirevo.trade.sal.teaching.classroom.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 教室状态修改请求参数
 */
@Data
public class ClassroomStatusReqDto {

    /**
     * 教室编号
     */
    private String id;

    /**
     * 状态
     */
    private Integer status;

    /**
     * Rejects a blank number or a null status; any non-null integer passes, since the status is
     * not checked against known values.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "教室编号不能为空");
        Preconditions.checkArgument(status != null, "状态不能为空");
    }
}
