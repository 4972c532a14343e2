/*
 * Holds the course codes for an open-class request; validate throws IllegalArgumentException when
 * the list is null or empty but does not check the individual codes.
 */
package cn.mirevo.trade.sal.course.dto.req;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

@Data
public class CourseOpenClassReqDto {

    private List<String> courseCodeList;

    public void validate() {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(courseCodeList),  "课程编码列表不能为空");
    }
}
