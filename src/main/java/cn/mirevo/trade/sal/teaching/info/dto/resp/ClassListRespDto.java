package cn.mirevo.trade.sal.teaching.info.dto.resp;

import java.util.Date;

import lombok.Data;

/**
 * 班级展示Dto
 */
@Data
public class ClassListRespDto {

    /**
     * 班级编号
     */
    private String classCode;
    /**
     * 班级名称
     */
    private String className;

    /**
     * 考试类型编号
     */
    private String examTypeCode;

    /**
     * 考试类型
     */
    private String examTypeName;

    /**
     * 产品类型编号
     */
    private String productTypeCode;

    /**
     * 产品类型
     */
    private String productTypeName;

    /**
     * 负责人id
     */
    private Long chargeManId;

    /**
     * 负责人名称
     */
    private String chargeManName;

    /**
     * 教室名称
     */
    private String classroomName;

    /**
     * 开课时间
     */
    private Date startDate;

    /**
     * 结课时间
     */
    private Date endDate;

    /**
     * 班级最大人数
     */
    private Integer fullCount;

    /**
     * 最少招生人数
     */
    private Integer leastCount;

    /**
     * 备注
     */
    private String remark;

    /**
     * 班级状态
     */
    private Integer status;

    /**
     * 是否已反馈
     */
    private Integer feedbackStatus;

    /**
     * 反馈状态描述
     */
    private String feedbackStatusDesc;

    /**
     * 班级状态
     */
    private String statusDesc;
    /**
     * 班级人数
     */
    private Integer inClassCount;
    /**
     * 开班时间
     */
    private Date openTime;

    /**
     * 开班校区id
     */
    private Long openBranchSchoolId;

    /**
     * 开班校区名称
     */
    private String openBranchSchoolName;

    /**
     * 课程负责人是否已反馈过
     */
    private Integer chargeManFeedbackStatus;

    /**
     * 课程负责人反馈状态描述
     */
    private String chargeManFeedbackStatusDesc;

    /**
     * 源班级编码
     */
    private String originClassCode;

    /**
     * 督学老师
     */
    private String supervisorName;
    /**
     * id
     */
    private Long id;
}
