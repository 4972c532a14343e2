/*
 * Holds one class feedback row for export, with Lombok @Data generating its accessors. Each
 * @FieldDesc carries the column's description text and, for dates, the pattern used to format it.
 */
package cn.mirevo.trade.sal.teaching.feedback.dto.resp;

import com.kuaike.common.annotation.FieldDesc;

import lombok.Data;

import java.util.Date;

/**
 * 课堂反馈导出dto
 */
@Data
public class ClassFeedbackExportRespDto {

    @FieldDesc(desc = "班级编号")
    private String classCode;

    @FieldDesc(desc = "反馈状态")
    private String approveStatusDesc;

    @FieldDesc(desc = "项目名称")
    private String projectName;

    @FieldDesc(desc = "开课分校")
    private String openBranchSchoolName;

    @FieldDesc(desc = "班级名称")
    private String className;

    @FieldDesc(desc = "科目")
    private String subjectName;

    @FieldDesc(desc = "授课老师")
    private String teacherName;

    @FieldDesc(desc = "教师职责")
    private String teacherTypeDesc;

    /**
     * Start and end dates use a day-only pattern, while the feedback time also keeps hours,
     * minutes and seconds.
     */
    @FieldDesc(desc = "开课时间", dateFormat = "yyyy-MM-dd")
    private Date startDate;

    @FieldDesc(desc = "结课时间", dateFormat = "yyyy-MM-dd")
    private Date endDate;

    /**
     * A Float, so fractional hours can be held here.
     */
    @FieldDesc(desc = "授课时间（小时）")
    private Float teachingHours;

    @FieldDesc(desc = "授课前人数")
    private Integer countBefore;

    @FieldDesc(desc = "退班人数")
    private Integer quitCount;

    @FieldDesc(desc = "实际人数")
    private Integer realCount;

    @FieldDesc(desc = "调查表份数")
    private Integer researchCount;

    /**
     * Kept as a String, unlike the numeric count fields above.
     */
    @FieldDesc(desc = "平均分")
    private String avgScore;

    @FieldDesc(desc = "反馈时间", dateFormat = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;

    @FieldDesc(desc = "反馈人")
    private String updaterName;

    private Long teacherId;

    private Long subjectUnitSubjectId;
}
