/*
 * Holds the filters and paging for a class-list query and turns them into a ClassQueryParam.
 * Callers run validate() to require paging, then toParam() copies the values across by property
 * name; filters left unset are copied as null.
 */
package cn.mirevo.trade.sal.teaching.info.dto.req;

import cn.mirevo.trade.dal.teaching.dto.ClassQueryParam;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Date;
import java.util.List;
import java.util.Set;

import lombok.Data;

import org.springframework.beans.BeanUtils;

/**
 * 班级列表 ReqDto
 */
@Data
public class ClassListReqDto {

    /**
     * 班级编码集合
     */
    private Set<String> classCodes;

    /**
     * 班级编码
     */
    private String classCode;

    /**
     * 班级名称
     */
    private String className;

    /**
     * 考试类型
     */
    private String examTypeCode;

    /**
     * 产品类型
     */
    private String productTypeCode;

    /**
     * 责任人id
     */
    private Long chargeManId;

    /**
     * 开班时间
     */
    private Date classStartDate1;
    /**
     * Paired with classStartDate1 to bound the class start date as a range.
     */
    private Date classStartDate2;

    /**
     * 结班时间
     */
    private Date classEndDate1;
    private Date classEndDate2;

    /**
     * 反馈截止时间
     */
    private Date feedbackEndDateBegin;
    /**
     * Paired with feedbackEndDateBegin to bound the feedback deadline as a range.
     */
    private Date feedbackEndDateEnd;

    /**
     * 班级结束时间
     */
    private Date endDate;

    /**
     * 班级状态
     */
    private Integer status;

    /**
     * 分页对象
     */
    private PageDto pageDto;

    /**
     * 分校id
     */
    private Long branchSchoolId;

    /**
     * 责任人反馈状态
     */
    private Integer chargeManFeedbackStatus;

    /**
     * 学员查询条件
     */
    private String studentQuery;

    /**
     * 任课老师反馈状态
     */
    private Integer teacherFeedbackStatus;

    /**
     * 考期
     */
    private String examPeriod;

    /**
     * 业务单元编码
     */
    private String bizUnitCode;

    /**
     * 教室
     */
    private String classroomId;

    /**
     * 班级分享权限ids
     */
    private List<Long> shareIds;

    /**
     * 是否查询分享班级数据，默认false
     */
    private boolean queryShareClass = false;

    public void validate() {
        // Checked first so the pageDto getter calls below cannot throw NullPointerException; a
        // failure throws IllegalArgumentException instead.
        Preconditions.checkArgument(pageDto != null, "分页对象不能为空");
        Preconditions.checkArgument(pageDto.getPageSize() != null, "分页大小不能为空");
        // Only null is rejected, so a zero or negative page size or page number still passes.
        Preconditions.checkArgument(pageDto.getPageNum() != null, "分页页码不能为空");
    }

    public ClassQueryParam toParam() {
        ClassQueryParam param = new ClassQueryParam();
        // Spring copies each readable property here to the writable property of param with the
        // same name and assignable type; properties with no counterpart are skipped without error.
        BeanUtils.copyProperties(this, param);
        return param;
    }
}
