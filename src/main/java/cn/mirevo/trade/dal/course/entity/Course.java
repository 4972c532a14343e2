/*
 * Maps the course table. Each course belongs to a productId and has a branch school, teacher,
 * business unit, cover image, date range and status, plus bizId, corpId and audit columns.
 */
package cn.mirevo.trade.dal.course.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "course")
public class Course {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "product_id")
    private Long productId;

    @Column(name = "branch_school_id")
    private Long branchSchoolId;

    @Column(name = "course_code")
    private String courseCode;

    @Column(name = "course_name")
    private String courseName;

    /**
     * Kept alongside coverUrl, so both values need to be set together when the cover changes.
     */
    @Column(name = "cover_url_media_id")
    private String coverUrlMediaId;

    @Column(name = "cover_url")
    private String coverUrl;

    /**
     * startDate and endDate are separate nullable Dates. This class does not check their order.
     */
    @Column(name = "start_date")
    private Date startDate;

    @Column(name = "end_date")
    private Date endDate;

    @Column(name = "biz_unit_code")
    private String bizUnitCode;

    /**
     * isShowSaleCourseCount and isPositionRequired are Integer flags, not booleans, so null is a
     * distinct state.
     */
    @Column(name = "is_show_sale_course_count")
    private Integer isShowSaleCourseCount;

    @Column(name = "is_position_required")
    private Integer isPositionRequired;

    @Column(name = "teacher_id")
    private Long teacherId;

    @Column(name = "remark")
    private String remark;

    /**
     * Stored next to offlineReason. The class does not link the two, so writers keep them
     * consistent themselves.
     */
    @Column(name = "status")
    private Integer status;

    @Column(name = "offline_reason")
    private String offlineReason;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "corp_id")
    private String corpId;

    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_by")
    private Long updateBy;

    @Column(name = "update_time")
    private Date updateTime;
}
