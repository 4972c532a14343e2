package cn.mirevo.trade.dal.dorm.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * Maps dorm_maintain_task, a maintenance report tied to a room and a bed. It records the
 * reporter's type, id and mobile, a follow-up user, a num string, a problem description, a remark
 * and attached urls. It also has a status, biz scope, a soft-delete flag and audit columns.
 */
@Data
@Table(name = "dorm_maintain_task")
public class DormMaintainTask {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "reporter_type")
    private Integer reporterType;

    /**
     * Unlike DormCleanTask, which keeps a reporter name, this row stores a reporterId.
     */
    @Column(name = "reporter_id")
    private Long reporterId;

    @Column(name = "follow_user_id")
    private Long followUserId;

    @Column(name = "bed_id")
    private Long bedId;

    @Column(name = "room_id")
    private Long roomId;

    @Column(name = "num")
    private String num;

    @Column(name = "remark")
    private String remark;

    @Column(name = "reporter_mobile")
    private String reporterMobile;

    @Column(name = "status")
    private Integer status;

    @Column(name = "question_desc")
    private String questionDesc;

    /**
     * As in DormCleanTask, all URLs share one String column.
     */
    @Column(name = "urls")
    private String urls;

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
