/*
 * Carries one course-query result row: identifiers, codes, status and display flags, dates and
 * numeric figures. Lombok generates its accessors.
 */
package cn.mirevo.trade.dal.course.dto;

import java.util.Date;

import lombok.Data;

@Data
public class CourseQueryResult {
    private String courseName;

    private String courseCode;

    private String bizUnitCode;

    private String examTypeCode;

    private String productTypeCode;

    private String productCode;

    private Long branchSchoolId;

    private Long teacherId;

    private Long courseId;

    private Integer status;

    private String protocolCode;

    private Integer isStay;

    private Integer isShowSaleCourseCount;

    private String coverUrl;

    private Date startDate;

    private Date endDate;

    private Integer isPositionRequired;

    private String remark;

    private String offlineReason;

    /**
     * classHour, days and nights are Float, so they can hold fractional values.
     */
    private Float classHour;

    private Float days;

    private Float nights;

    /**
     * price is a Long and can be null.
     */
    private Long price;
}
