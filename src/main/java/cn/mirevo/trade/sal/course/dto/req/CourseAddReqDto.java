/*
 * Wraps a list of CourseAddInfo items with sale settings that apply to all of them. validate()
 * needs a non-empty list and then calls validate() on each item in order, stopping at the first
 * item that fails.
 */
package cn.mirevo.trade.sal.course.dto.req;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

@Data
public class CourseAddReqDto {

    List<CourseAddInfo> courseAddInfoList;

    Integer maxSaleCount;

    Integer isFullPayRequired;

    Integer isPositionRequired;

    Integer isShowSaleCourseCount;

    Long frontMoney;


    public void validate() {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(courseAddInfoList),
            "请先点击“批量生产课程");
        // A null element in the list would throw NullPointerException here.
        for (CourseAddInfo addInfo : courseAddInfoList) {
            addInfo.validate();
        }
    }

}
