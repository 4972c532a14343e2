/*
 * Carries one row of a class listing as a serializable, mutable value object. Lombok's @Data on
 * the class supplies the getters, setters, equals, hashCode and toString that callers use to fill
 * and read it.
 */
package cn.mirevo.trade.dto;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class ClassListResp implements Serializable {


    private String classCode;
    private String className;

    /**
     * 考试类型
     */
    private String examTypeCode;
    private String examTypeName;

    /**
     * 产品类型
     */
    private String productTypeCode;
    private String productTypeName;

    private Long chargeManId;

    /**
     * 班主任
     */
    private String chargeManName;

    /**
     * 教室名称
     */
    private String classroomName;

    /**
     * 开班时间
     */
    private Date startDate;
    /**
     * 结束时间
     */
    private Date endDate;

    /**
     * 定额人数
     */
    private Integer fullCount;
    /**
     * 最小开班人数
     */
    private Integer leastCount;
    /**
     * 描述
     */
    private String remark;

    /**
     * 状态
     */
    private Integer status;
    /**
     * 反馈情况
     */
    private Integer feedbackStatus;
    /**
     * 反馈情况
     */
    private String feedbackStatusDesc;

    /**
     * 状态描述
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
     * 开班分校
     */
    private Long openBranchSchoolId;
    private String openBranchSchoolName;
    /**
     * 班主任反馈情况
     */
    private Integer chargeManFeedbackStatus;
    /**
     * 班主任反馈情况描述
     */
    private String chargeManFeedbackStatusDesc;
    /**
     * 开班来源的班级编码
     */
    private String originClassCode;
    /**
     * 区域主管
     */
    private String supervisorName;
    /**
     * id is a boxed Long, so like every other field here it stays null until a setter assigns it.
     */
    private Long id;
}
