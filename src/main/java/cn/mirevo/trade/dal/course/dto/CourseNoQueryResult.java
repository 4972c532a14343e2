/*
 * A plain result row holding the unit, exam type, product type, exam period and branch school id
 * read back from a course query.
 */
package cn.mirevo.trade.dal.course.dto;

import lombok.Data;

@Data
public class CourseNoQueryResult {
    /**
     * 划归单位
     */
    private String bizUnitCode;

    /**
     * 考试类别
     */
    private String examTypeCode;

    /**
     * 产品编码
     */
    private String productTypeCode;

    /**
     * 考试时间
     */
    private String examPeriod;

    /**
     * 校区
     */
    private Long branchSchoolId;
}
