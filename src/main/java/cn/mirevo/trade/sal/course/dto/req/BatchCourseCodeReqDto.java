/*
 * Holds the course codes a batch request acts on; validate() throws IllegalArgumentException from
 * Guava's checkArgument when the collection is null or empty.
 */
package cn.mirevo.trade.sal.course.dto.req;

import com.google.common.base.Preconditions;

import java.util.Collection;

import lombok.Data;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description: 批量课程code入参
 */

@Data
public class BatchCourseCodeReqDto {
    /**
     * 课程Code
     */
    private Collection<String> courseCodes;

    /**
     * 校验
     */
    public void validate() {
        // Only the collection is checked, not each code in it.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(courseCodes),"课程codes不正确");
    }
}
