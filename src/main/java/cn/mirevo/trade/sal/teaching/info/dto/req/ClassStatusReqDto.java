/*
 * Request to set the status of one class, picked by class code.
 */
package cn.mirevo.trade.sal.teaching.info.dto.req;

import cn.mirevo.trade.common.enums.ClassStatusEnum;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 班级状态修改 ReqDto
 */
@Data
public class ClassStatusReqDto {

    /**
     * 班级编码，required
     */
    private String classCode;

    /**
     * 班级状态 ClassStatusEnum，required
     */
    private Integer status;

    /**
     * The status must be non-null and ClassStatusEnum.get must return a value for it. The null
     * test comes first, so get is never called with null.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(classCode), "班级编码不能为空");
        Preconditions.checkArgument(status != null && ClassStatusEnum.get(status) != null, "班级状态不合法");
    }

}
