package cn.mirevo.trade.dal.dorm.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * Maps dorm_room_password: a keyboard password for a lock with its password id and type, a
 * startDate and endDate, an addType code, biz scope, a soft-delete flag and audit columns.
 */
@Data
@Table(name = "dorm_room_password")
public class DormRoomPassword {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * An Integer, like DormRoom.lockId, so the two compare directly.
     */
    @Column(name = "lock_id")
    private Integer lockId;

    @Column(name = "keyboard_pwd_id")
    private Integer keyboardPwdId;

    @Column(name = "start_date")
    private Date startDate;

    /**
     * Stored as a String, so leading zeros in a numeric code are kept.
     */
    @Column(name = "keyboard_pwd")
    private String keyboardPwd;

    @Column(name = "keyboard_pwd_type")
    private Integer keyboardPwdType;

    @Column(name = "end_date")
    private Date endDate;

    @Column(name = "add_type")
    private Integer addType;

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
