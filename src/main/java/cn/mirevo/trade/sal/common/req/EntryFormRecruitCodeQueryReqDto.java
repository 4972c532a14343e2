/*
 * Query request pairing an employee number with a position code; validate checks that both are
 * present.
 */
package cn.mirevo.trade.sal.common.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class EntryFormRecruitCodeQueryReqDto {
    /**
     * 员工工号
     */
    private String userNum;

    /**
     * 职位代码
     */
    private String recruitCode;

    /**
     * Throws IllegalArgumentException carrying the first failing message; null, empty and
     * whitespace-only values all count as blank.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(userNum), "员工信息不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(recruitCode), "职位代码不能为空");
    }
}
