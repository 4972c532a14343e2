package cn.mirevo.trade.dal.dorm.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * Maps dorm_student. Each row links a studentId to class, room, bed, room password and deposit
 * record ids, with checkin, checkout and real checkout times. It also holds deposit status,
 * gender, living and resident types, Integer flags, an originId, biz scope and audit columns.
 */
@Data
@Table(name = "dorm_student")
public class DormStudent {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "student_id")
    private Long studentId;

    @Column(name = "resident_type")
    private Integer residentType;

    /**
     * A separate column from checkoutTime, so the same row can hold both dates.
     */
    @Column(name = "real_checkout_time")
    private Date realCheckoutTime;

    @Column(name = "dorm_deposit_record_id")
    private Long dormDepositRecordId;

    @Column(name = "room_id")
    private Long roomId;

    @Column(name = "room_password_id")
    private Long roomPasswordId;

    @Column(name = "deposit_status")
    private Integer depositStatus;

    @Column(name = "checkin_time")
    private Date checkinTime;

    @Column(name = "checkout_time")
    private Date checkoutTime;

    @Column(name = "class_id")
    private Long classId;

    /**
     * Both roomId and bedId are kept here, and DormBed also stores dormStudentId, so the link is
     * recorded in both tables and each side is set by its writer.
     */
    @Column(name = "bed_id")
    private Long bedId;

    @Column(name = "gender")
    private Integer gender;

    /**
     * isAbandoned and historicalCleanFlag are Integer flags, not booleans, so they can also be
     * null.
     */
    @Column(name = "is_abandoned")
    private Integer isAbandoned;

    @Column(name = "living_type")
    private Integer livingType;

    @Column(name = "origin_id")
    private Long originId;

    @Column(name = "historical_clean_flag")
    private Integer historicalCleanFlag;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_by")
    private Long updateBy;

    @Column(name = "update_time")
    private Date updateTime;
}
