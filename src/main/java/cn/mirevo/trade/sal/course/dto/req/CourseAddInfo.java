/*
 * One course in a batch-creation request; validate checks the required fields and toCourse turns
 * it into a Course entity for the current user's business and corporation.
 */
package cn.mirevo.trade.sal.course.dto.req;

import cn.mirevo.trade.common.enums.SaleStatusEnum;
import cn.mirevo.trade.dal.course.entity.Course;

import com.google.common.base.Preconditions;
import com.kuaike.scrm.common.dto.CurrentUserInfo;

import java.util.Date;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;

/**
 * 批量生产课程中的单个课程
 */
@Data
public class CourseAddInfo {

    private String productCode;
    /**
     * 分校id
     */
    private Long branchSchoolId;
    private String courseName;
    private String coverUrl;
    private Long teacherId;
    private Date startDate;
    private Date endDate;
    private String remark;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(productCode), "产品编号不能为空");
        Preconditions.checkArgument(branchSchoolId != null, "分校不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(courseName), "课程名称不能为空");
        Preconditions.checkArgument(startDate != null && endDate != null, "开结课时间不能为空");
    }

    public Course toCourse(CurrentUserInfo userInfo) {
        Course course = new Course();
        // Properties with matching names and types are copied first, so the explicit setters that
        // follow override any same-named values.
        BeanUtils.copyProperties(this, course);
        Date now = new Date();
        course.setBizId(userInfo.getBizId());
        course.setCorpId(userInfo.getCorpId());
        // A new course always starts in the OFFLINE sale status, whatever the request holds.
        course.setStatus(SaleStatusEnum.OFFLINE.getValue());
        course.setCreateBy(userInfo.getId());
        // Creation and update share one timestamp, so a new course has equal create and update
        // times.
        course.setCreateTime(now);
        course.setUpdateBy(userInfo.getId());
        course.setUpdateTime(now);
        return course;
    }
}
