/*
 * Classroom edit request made of the add-request fields plus the number of the classroom being
 * edited.
 */
package cn.mirevo.trade.sal.teaching.classroom.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * 教室修改请求参数
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ClassroomModReqDto extends ClassroomAddReqDto {

    /**
     * 教室编号
     */
    private String id;

    /**
     * The number is checked first, so a blank number fails before the inherited add-request checks
     * run.
     */
    @Override
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "教室编号不能为空");
        super.validate();
    }
}
