package cn.mirevo.trade.dal.dorm.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * Maps dorm_clean_task. Each row is a cleaning task for a room and bed, with the reporter's
 * mobile, name and type, a cleaning time and a status. It also holds attached urls, a follow-up
 * user, biz scope, a soft-delete flag and audit columns.
 */
@Data
@Table(name = "dorm_clean_task")
public class DormCleanTask {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "num")
    private String num;

    @Column(name = "room_id")
    private Long roomId;

    @Column(name = "bed_id")
    private Long bedId;

    @Column(name = "report_mobile")
    private String reportMobile;

    @Column(name = "reporter_name")
    private String reporterName;

    @Column(name = "reporter_type")
    private Integer reporterType;

    /**
     * A separate column from createTime, so the cleaning moment and the time the row was created
     * can differ.
     */
    @Column(name = "clean_time")
    private Date cleanTime;

    @Column(name = "status")
    private Integer status;

    /**
     * Several links share this single String column; any joining or splitting happens outside this
     * class.
     */
    @Column(name = "urls")
    private String urls;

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
