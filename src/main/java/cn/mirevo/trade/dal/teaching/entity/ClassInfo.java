/*
 * Maps one row of class_info, the main record of a class, as a Lombok @Data bean with JPA column
 * mappings. The row points out by Long id to a charge man, a supervisor, a classroom and an
 * opening branch school. Its statuses, capacity limits and dates are plain boxed values with no
 * checks in the bean.
 */
package cn.mirevo.trade.dal.teaching.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "class_info")
public class ClassInfo {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "charge_man_id")
    private Long chargeManId;

    @Column(name = "class_code")
    private String classCode;

    @Column(name = "class_name")
    private String className;

    /**
     * startDate and endDate are java.util.Date, and Lombok's getters hand out the same mutable
     * object. A caller that changes a returned date therefore changes this bean.
     */
    @Column(name = "start_date")
    private Date startDate;

    @Column(name = "end_date")
    private Date endDate;

    @Column(name = "exam_type_code")
    private String examTypeCode;

    @Column(name = "product_type_code")
    private String productTypeCode;

    @Column(name = "open_branch_school_id")
    private Long openBranchSchoolId;

    @Column(name = "feedback_status")
    private Integer feedbackStatus;

    @Column(name = "status")
    private Integer status;

    /**
     * classroomId is a Long here but a String in ClassStageSubject, so matching the two needs a
     * conversion.
     */
    @Column(name = "classroom_id")
    private Long classroomId;

    @Column(name = "supervisor_id")
    private Long supervisorId;

    @Column(name = "origin_class_code")
    private String originClassCode;

    @Column(name = "charge_man_feedback_status")
    private Integer chargeManFeedbackStatus;

    /**
     * fullCount and leastCount are independent Integer columns; the bean does not require
     * leastCount to be at most fullCount.
     */
    @Column(name = "full_count")
    private Integer fullCount;

    @Column(name = "least_count")
    private Integer leastCount;

    @Column(name = "open_time")
    private Date openTime;

    @Column(name = "is_auto_offline")
    private Integer isAutoOffline;

    @Column(name = "remark")
    private String remark;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "corp_id")
    private String corpId;

    @Column(name = "is_deleted")
    private Integer isDeleted;

    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_by")
    private Long updateBy;

    @Column(name = "update_time")
    private Date updateTime;
}
