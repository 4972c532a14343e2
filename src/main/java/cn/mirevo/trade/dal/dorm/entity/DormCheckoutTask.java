package cn.mirevo.trade.dal.dorm.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * Maps a dorm_checkout_task row: a task for one dorm student with a num string, status and
 * reporterType codes, a follow-up user, biz scope, a soft-delete flag and audit columns.
 */
@Data
@Table(name = "dorm_checkout_task")
public class DormCheckoutTask {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A plain Integer code; this class defines no meanings for its values.
     */
    @Column(name = "status")
    private Integer status;

    @Column(name = "dorm_student_id")
    private Long dormStudentId;

    /**
     * num is a String column, separate from the numeric id.
     */
    @Column(name = "num")
    private String num;

    @Column(name = "reporter_type")
    private Integer reporterType;

    @Column(name = "follow_user_id")
    private Long followUserId;

    @Column(name = "biz_id")
    private Long bizId;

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
