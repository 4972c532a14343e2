/*
 * Request for importing positions into one exam type and period; validate() only checks the three
 * fields and throws on the first failure.
 */
package cn.mirevo.trade.sal.common.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class PositionImportReqDto {

    private String examTypeCode;

    private String examPeriod;

    /**
     * 取值 1, 2 或 3
     */
    private Integer importType;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(examTypeCode), "考试类型编码不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(examPeriod) && examPeriod.length() <= 32, "考试周期不合法");
        // The null check comes first so the == comparisons can unbox importType, comparing by
        // value.
        Preconditions.checkArgument(importType != null && (importType == 1 || importType == 2 || importType == 3), "导入类型不合法");
    }
}
