/*
 * Response data describing one course: its code, name, cover, branch school, dates, teacher,
 * creator and sale settings, with its product listing and subject units attached; Lombok's @Data
 * supplies the accessors.
 */
package cn.mirevo.trade.sal.course.dto.resp;

import cn.mirevo.trade.sal.product.resp.ProductListRespDto;
import cn.mirevo.trade.sal.subjectUnit.dto.resp.SubjectUnitDetailRespDto;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class CourseDetailRespDto {
    private String courseCode;
    private String courseName;
    private String coverUrl;
    private Long branchSchoolId;
    private String branchSchoolName;
    private Date startDate;
    private Date endDate;
    private Long teacherId;
    private String teacherName;
    private String creatorName;
    private Date createTime;
    private String remark;
    private Integer isUsed;
    private Integer maxSaleCount;
    /**
     * This and the next two flags start at 0, so a response that never sets them still reports 0
     * rather than null.
     */
    private Integer isFullPayRequired = 0;
    private Integer isPositionRequired = 0;
    /**
     * 1-显示 0-不显示
     */
    private Integer isShowSaleCourseCount = 0;
    private Long frontMoney;

    /**
     * Nested product data and subject unit details are carried as whole objects inside this course
     * response.
     */
    ProductListRespDto productListRespDto;

    List<SubjectUnitDetailRespDto> subjectUnitDetailRespDto;
}
