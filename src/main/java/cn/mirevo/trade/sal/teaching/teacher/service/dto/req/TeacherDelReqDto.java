/*
 * Names a teacher to delete by number; validate rejects a null, empty or whitespace number with
 * IllegalArgumentException.
 */
package cn.mirevo.trade.sal.teaching.teacher.service.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 教师删除请求参数
 */
@Data
public class TeacherDelReqDto {

    /**
     * 教师编号
     */
    private String num;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "教师编号不能为空");
    }
}
