/*
 * One subject within a draft stage: teacher, classroom, dates and hours, student counts before
 * class, refunded, formal and surveyed, and the average score after the survey.
 */
package cn.mirevo.trade.sal.teaching.feedback.dto.resp;

import lombok.Data;

import java.util.Date;

/**
 * Every field uses a wrapper or reference type, so each stays null until set.
 */
@Data
public class ClassFeedbackDraftSubjectRespDto {

    /**
     * 具体科目id
     */
    private Long subjectUnitSubjectId;
    /**
     * 科目名称
     */
    private String subjectName;

    /**
     * 排序
     */
    private Integer sort;

    /**
     * 老师id
     */
    private Long teacherId;

    /**
     * 教室id
     */
    private String classroomId;

    /**
     * 开始日期
     */
    private Date startDate;

    /**
     * 结束日期
     */
    private Date endDate;

    /**
     * 课时
     */
    private Float teachingHours;

    /**
     * 开课前报名人数
     */
    private Integer countBefore;

    /**
     * 退费人数
     */
    private Integer quitCount;

    /**
     * 正式学生数
     */
    private Integer realCount;

    /**
     * 调研人数
     */
    private Integer researchCount;

    /**
     * 调研后平均成绩或得分
     */
    private String avgScore;
    /**
     * An integer code whose values are not defined in this class.
     */
    private Integer teacherType;
}
