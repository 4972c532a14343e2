/*
 * Extends the add-class request with the code of the class to edit and a flag for updating its
 * students' class info.
 */
package cn.mirevo.trade.sal.teaching.info.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * 班级编辑 ReqDto
 */
@Data
@ToString(callSuper = true)
public class ClassModReqDto extends ClassAddReqDto {

    /**
     * 班级编码，required
     */
    private String classCode;

    /**
     * 是否更新班级下学员的班级信息
     */
    private Integer isModifyClassStudent;

    @Override
    public void validate() {
        // Runs before super.validate(), so a missing class code is reported before any inherited
        // rule fails.
        Preconditions.checkArgument(StringUtils.isNotBlank(classCode), "班级编码不能为空");
        super.validate();
    }

}
