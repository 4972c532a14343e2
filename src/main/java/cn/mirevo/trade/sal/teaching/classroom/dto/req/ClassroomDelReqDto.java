/*
 * Names a classroom to delete by its number; validate rejects a null, empty or whitespace number
 * with IllegalArgumentException.
 */
package cn.mirevo.trade.sal.teaching.classroom.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 教室删除请求参数
 */
@Data
public class ClassroomDelReqDto {

    /**
     * 教室编号
     */
    private String id;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "教室编号不能为空");
    }
}
