package cn.mirevo.trade.dal.dorm.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * Maps one dorm_bed row: a bed number within a room, the linked dorm student, a status code, a
 * soft-delete flag and audit columns.
 */
@Data
@Table(name = "dorm_bed")
public class DormBed {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A Long wrapper rather than a primitive, so a bed with no student linked can hold null here.
     */
    @Column(name = "dorm_student_id")
    private Long dormStudentId;

    @Column(name = "room_id")
    private Long roomId;

    @Column(name = "bed_no")
    private String bedNo;

    @Column(name = "status")
    private Integer status;

    @Column(name = "room_no")
    private String roomNo;

    @Column(name = "biz_id")
    private Long bizId;

    /**
     * The soft-delete marker is an Integer, not a boolean; this entity applies no filter on it.
     */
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
