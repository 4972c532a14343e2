/*
 * Request to add an exam type under a project code, with a name, a code and an optional remark.
 */
package cn.mirevo.trade.sal.common.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class ExamTypeAddReqDto {



    /**
     * 项目编码
     */
    private String bizUnitCode;

    /**
     * 考试类型名称
     */
    private String examTypeName;

    /**
     * 考试类型code
     */
    private String examTypeCode;

    /**
     * 备注
     */
    private String remark;

    /**
     * Remark is the only field left unchecked; a blank project code, name or code throws
     * IllegalArgumentException, checked in that order.
     */
    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(bizUnitCode), "项目编码不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(examTypeName), "考试类型名称不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(examTypeCode), "考试类型编码不能为空");
    }

}
