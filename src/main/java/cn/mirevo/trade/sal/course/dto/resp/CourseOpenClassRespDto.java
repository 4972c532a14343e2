/*
 * Carries the open-class figures for a course: how many orders it has and its total number of
 * subject units, both starting at 0 until set.
 */
package cn.mirevo.trade.sal.course.dto.resp;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Lombok builds equals, hashCode and toString from both counts; passing null to a setter replaces
 * the 0 default with null.
 */
@EqualsAndHashCode
@ToString
public class CourseOpenClassRespDto {

    /**
     * 课程订单数
     */
    private Integer courseOrderCount = 0;

    /**
     * 课程的总课时
     */
    private Integer courseSubjectUnitCount = 0;


    public Integer getCourseOrderCount() {
        return courseOrderCount;
    }

    public Integer getCourseSubjectUnitCount() {
        return courseSubjectUnitCount;
    }

    public void setCourseOrderCount(Integer courseOrderCount) {
        this.courseOrderCount = courseOrderCount;
    }

    public void setCourseSubjectUnitCount(Integer courseSubjectUnitCount) {
        this.courseSubjectUnitCount = courseSubjectUnitCount;
    }
}
