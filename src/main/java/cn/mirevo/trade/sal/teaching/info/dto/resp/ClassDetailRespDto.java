/*
 * Carries one class's details for a response. Most IDs and codes are paired with a display name:
 * branch school, exam type, product type, head teacher, classroom and supervisor. It also holds
 * start and end dates, head-count limits, status codes with their descriptions, and nested course
 * and schedule lists. Every field is plain data with generated accessors. Nothing here checks that
 * a name matches its code, that startDate comes before endDate, or that leastCount stays at or
 * below fullCount. teacherIds and tearchNames are separate lists, and nothing ties their order or
 * length together.
 */
package cn.mirevo.trade.sal.teaching.info.dto.resp;

import cn.mirevo.trade.sal.course.dto.resp.CourseListRespDto;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitStageDto;
import lombok.Data;

import java.util.Date;
import java.util.List;

@Data
public class ClassDetailRespDto {
    /**
     * 班级编码
     */
    private String classCode;

    /**
     * 班级名称
     */
    private String className;

    /**
     *  开班分校的id
     */
    private Long openBranchSchoolId;

    /**
     * 开班分校名称
     */
    private String openBranchSchoolName;

    /**
     * 考试类型code
     */
    private String examTypeCode;

    /**
     * 考试类型名称
     */
    private String examTypeName;

    /**
     * 产品类型code
     */
    private String productTypeCode;

    /**
     * 产品类型名称
     */
    private String productTypeName;

    /**
     * 班主任ID
     */
    private Long chargeManId;

    /**
     * 班主任名称
     */
    private String chargeManName;

    /**
     * 教室ID
     */
    private String classroomId;

    /**
     * 教室名称
     */
    private String classroomName;

    /**
     * 开课日期
     */
    private Date startDate;

    /**
     * 结课日期
     */
    private Date endDate;

    /**
     * 上限人数
     */
    private Integer fullCount;

    /**
     * 最少人数
     */
    private Integer leastCount;

    /**
     * 备注
     */
    private String remark;

    /**
     * 状态
     */
    private Integer status;

    /**
     * 状态描述
     */
    private String statusDesc;

    /**
     * 创建人名称
     */
    private String creatorName;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 开班时间
     */
    private Date openTime;

    /**
     * 未购课到期是否自动转结班：0=否，1=是
     */
    private Integer isAutoOffline;

    /**
     * 课程列表
     */
    private List<CourseListRespDto> courseList;

    /**
     * 班级排期
     */
    private List<SubjectUnitStageDto> subjectUnitStageList;

    /**
     * 反馈状态
     */
    private Integer feedbackStatus;

    /**
     * 反馈状态描述
     */
    private String feedbackStatusDesc;

    /**
     * 督学ID
     */
    private Long supervisorId;

    /**
     * 督学名称
     */
    private String supervisorName;

    /**
     * 老师Ids
     */
    private List<Long> teacherIds;

    /**
     * 老师列表
     */
    private List<String> tearchNames ;
}
