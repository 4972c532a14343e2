/*
 * Batch update request that sets one start date and one end date on several courses identified by
 * code.
 */
package cn.mirevo.trade.sal.course.dto.req;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description: 课程批量设置（开课时间、结课时间）
 */
@Data
public class CourseBatchModReqDto {

    private List<String> courseCodes;

    private Date startDate;

    private Date endDate;

    /**
     * Only presence is checked; an end date earlier than the start date passes here.
     */
    public void validate() {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(courseCodes), "课程codes不正确");
        Preconditions.checkArgument(startDate != null, "开课时间不能为空");
        Preconditions.checkArgument(endDate != null, "结课时间不能为空");
    }
}
