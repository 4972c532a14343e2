/*
 * Holds one subject stage's teaching feedback and offers two separate checks on it. validate
 * throws on the first missing or out-of-range field, while isDraft only reports whether the record
 * is still incomplete. Their rules differ, so a record can pass one check and fail the other.
 */
package cn.mirevo.trade.sal.teaching.feedback.dto.req;

import com.google.common.base.Preconditions;

import java.util.Date;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 科目阶段信息
 */
@Data
public class ClassFeedbackSubjectDto {
    /**
     * 科目阶段id
     */
    private Long subjectUnitSubjectId;
    /**
     * 老师id
     */
    private Long teacherId;
    /**
     * 教师类型 1或2
     */
    private Integer teacherType;
    /**
     * 教室id
     */
    private String classroomId;
    /**
     * 开课时间
     */
    private Date startDate;
    /**
     * 结课时间
     */
    private Date endDate;
    /**
     * 授课时长
     */
    private Float teachingHours;
    /**
     * 授课前人数
     */
    private Integer countBefore;
    /**
     * 退班人数
     */
    private Integer quitCount;
    /**
     * 实际人数
     */
    private Integer realCount;
    /**
     * 收集到的调研表份数
     */
    private Integer researchCount;
    /**
     * 平均分
     */
    private String avgScore;

    /**
     * Each Preconditions.checkArgument throws IllegalArgumentException with its message at the
     * first failing check, so one call reports one problem; the date null checks come first so
     * that getTime is never called on null.
     */
    public void validate() {
        Preconditions.checkArgument(subjectUnitSubjectId != null, "科目阶段id不能为空");
        Preconditions.checkArgument(teacherId != null, "上课老师不能为空");
        Preconditions.checkArgument(teacherType != null && (teacherType == 1 ||
                teacherType == 2), "教师类型不合法");
        Preconditions.checkArgument(startDate != null, "开课时间不能为空");
        Preconditions.checkArgument(endDate != null, "结课时间不能为空");
        // Equal times pass, so a zero-length span is accepted.
        Preconditions.checkArgument(endDate.getTime() >= startDate.getTime(), "结课时间不合法");
        // Zero is allowed for the hours and all four counts; only null or negative values are
        // rejected.
        Preconditions.checkArgument(teachingHours != null && teachingHours >= 0, "授课时间不合法");
        Preconditions.checkArgument(countBefore != null && countBefore >= 0, "授课前人数不合法");
        Preconditions.checkArgument(quitCount != null && quitCount >= 0, "退班人数不合法");
        Preconditions.checkArgument(realCount != null && realCount >= 0, "实际人数不合法");
        Preconditions.checkArgument(researchCount != null && researchCount >= 0, "调查表份数不合法");
        // The score is kept as text; blank text fails, and so does text over 10 characters, while
        // "95.5" passes.
        Preconditions.checkArgument(StringUtils.isNotBlank(avgScore) && avgScore.length() <= 10, "平均分不合法");
    }

    /**
     * Returns true if any listed field is null, or negative (teacherId and teacherType must be
     * above zero). subjectUnitSubjectId, classroomId and the date order are not checked here, so
     * teacherType 3 counts as not a draft yet fails validate.
     */
    public boolean isDraft() {
        return  teacherId == null || teacherId <= 0 || teacherType == null || teacherType <= 0 || startDate == null ||
                endDate == null || teachingHours == null || teachingHours < 0 || countBefore == null || countBefore < 0 ||
                quitCount == null || quitCount < 0 || realCount == null || realCount < 0 || researchCount == null ||
                researchCount < 0 || StringUtils.isBlank(avgScore);
    }
}
