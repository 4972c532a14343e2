/*
 * Holds the inputs for a class number request: project, exam type, product type, exam period and
 * branch school codes, with classCode defaulting to "C" unless set.
 */
package cn.mirevo.trade.sal.common.req;

import lombok.Data;

@Data
public class ClassNoReqDto extends BizIdAndCorpIdDto {
    /**
     * 班次标识
     */
    private String classCode = "C";

    /**
     * 项目编码
     */
    private String bizUnitCode;

    /**
     * 考试类型编码
     */
    private String examTypeCode;

    /**
     * 产品类型编码
     */
    private String productTypeCode;

    /**
     * 考期
     */
    private String examPeriod;

    private String branchSchoolCode;
}
