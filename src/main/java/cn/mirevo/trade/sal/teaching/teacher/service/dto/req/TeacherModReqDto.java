/*
 * Teacher edit request made of the add-request fields plus the teacher number, with equals and
 * toString covering the inherited fields.
 */
package cn.mirevo.trade.sal.teaching.teacher.service.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * 教师修改请求参数
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class TeacherModReqDto extends TeacherAddReqDto {

    /**
     * 教师编号
     */
    private String num;

    /**
     * The number is checked before the inherited add checks, so a blank number is reported first.
     */
    @Override
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "教师编号不能为空");
        super.validate();
    }
}
