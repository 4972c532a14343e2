package cn.mirevo.trade.sal.dorm.dto.resp;

import lombok.Data;

import java.util.Date;

/**
 * <p>
 * 学生班级信息
 * </p>
 *
 */
@Data
public class StudentClassInfoResp {

    /**
     * 学生id
     */
    private Long studentId;

    /**
     * 学生姓名
     */
    private String studentName;

    /**
     * 学生手机号
     */
    private String studentMobile;

    /**
     * 学生性别
     */
    private Integer gender;

    /**
     * 学员班级id
     */
    private Long classId;

    /**
     * 班级名称
     */
    private String className;

    /**
     * 班级编码
     */
    private String classCode;

    /**
     * 学生班级在读开始时间
     */
    private Date classStartDate;

    /**
     * 学生班级在读结束时间
     */
    private Date classEndDate;

    /**
     * 上课状态
     */
    private Integer onClassStatus;

    /**
     * 上课状态描述
     */
    private String onClassStatusDesc;

    /**
     * 班级主教老师
     */
    private String teacherName;


}
