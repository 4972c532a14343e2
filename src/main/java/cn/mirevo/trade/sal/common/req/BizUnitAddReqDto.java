/*
 * Request to add a project with a name, a code and a remark, validated before use.
 */
package cn.mirevo.trade.sal.common.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class BizUnitAddReqDto {
    private String bizUnitName;

    private String bizUnitCode;

    private String remark;

    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(bizUnitName), "项目名称不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(bizUnitCode), "项目编码不能为空");
        // The code must be exactly one uppercase character: "A" passes, while "AB" or "a" throw
        // IllegalArgumentException. The remark is never checked.
        Preconditions.checkArgument(bizUnitCode.length() == 1, "项目编码长度过长");
        Preconditions.checkArgument(Character.isUpperCase(bizUnitCode.charAt(0)), "项目编码需为大写字母");
    }
}
