/*
 * Names one course to look up by its code; validate() rejects a code that is blank or longer than
 * 48 characters.
 */
package cn.mirevo.trade.sal.course.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class CourseDetailReqDto {

    private String courseCode;

    public void validate() {
        // The same rule as the delete request: 48 characters pass, 49 fail.
        Preconditions.checkArgument(StringUtils.isNotBlank(courseCode) && courseCode.length() <= 48, "课程编码不合法");
    }



}
