/*
 * Edit request for a single course, including sale limits, deposit, display flags and the codes of
 * courses that share its stock group.
 */
package cn.mirevo.trade.sal.course.dto.req;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class CourseModReqDto {

    private String courseCode;
    private String productCode;
    private String courseName;
    private String coverUrl;
    private Long teacherId;
    private Date startDate;
    private Date endDate;
    private String remark;
    private Integer maxSaleCount;
    private Long frontMoney;
    /**
     * The three flags default to 0 when the request leaves them out, so they are null only if
     * explicitly set to null.
     */
    private Integer isFullPayRequired = 0;
    private Integer isPositionRequired = 0;
    /**
     * 1-显示 0-不显示
     */
    private Integer isShowSaleCourseCount = 0;
    /**
     * 关联课程（同一库存分组）
     */
    private List<String> relatedCourseCodes;

    public void validate() {
        // Example: a 49-character course code fails and a 48-character one passes; the length
        // check runs only when the code is not blank.
        Preconditions.checkArgument(StringUtils.isNotBlank(courseCode) && courseCode.length() <= 48, "课程编码不合法");
        Preconditions.checkArgument(StringUtils.isNotBlank(productCode), "产品编号不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(courseName), "课程名称不能为空");
        Preconditions.checkArgument(startDate != null && endDate != null, "开结课时间不能为空");
    }
}
