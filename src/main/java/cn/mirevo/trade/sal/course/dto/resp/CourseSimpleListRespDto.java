/*
 * Reduced course view holding only the code and name, built from CourseQueryResult rows.
 */
package cn.mirevo.trade.sal.course.dto.resp;

import cn.mirevo.trade.dal.course.dto.CourseQueryResult;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * 课程简明列表返回
 */
@Data
public class CourseSimpleListRespDto {

    /**
     * 课程code
     */
    private String courseCode;

    /**
     * 课程名称
     */
    private String courseName;

    public static List<CourseSimpleListRespDto> toSimpleList(List<CourseQueryResult> courseQueryResultList) {
        // Maps each query row, in order, to a new DTO; an empty input gives an empty list, and a
        // null input throws NullPointerException.
        return courseQueryResultList.stream().map(result -> {
            CourseSimpleListRespDto respDto = new CourseSimpleListRespDto();
            respDto.setCourseCode(result.getCourseCode());
            respDto.setCourseName(result.getCourseName());
            return respDto;
        }).collect(Collectors.toList());
    }
}
