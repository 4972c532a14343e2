package cn.mirevo.trade.dal.dorm.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * Maps dorm_room with the room's block, floor, room number and baseId, its lock and password
 * links, three bed counts, type, gender and status. It also holds cleaning schedule columns,
 * resident type, a remark and biz scope. Unlike most dorm tables here, it has no audit or
 * soft-delete columns.
 */
@Data
@Table(name = "dorm_room")
public class DormRoom {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "block")
    private Integer block;

    @Column(name = "floor")
    private Integer floor;

    @Column(name = "status")
    private Integer status;

    @Column(name = "gender")
    private Integer gender;

    @Column(name = "room_no")
    private String roomNo;

    /**
     * An Integer, while the other ids in this class are Long.
     */
    @Column(name = "lock_id")
    private Integer lockId;

    /**
     * bedCount, canAllocateBedCount and occupiedBedCount are independent columns. Nothing here
     * derives one from the others, so a change to one appears in the others only if the writer
     * also sets them.
     */
    @Column(name = "bed_count")
    private Integer bedCount;

    @Column(name = "can_allocate_bed_count")
    private Integer canAllocateBedCount;

    @Column(name = "base_id")
    private Long baseId;

    @Column(name = "room_password_id")
    private Long roomPasswordId;

    @Column(name = "type")
    private Integer type;

    @Column(name = "occupied_bed_count")
    private Integer occupiedBedCount;

    @Column(name = "last_clean_time")
    private Date lastCleanTime;

    @Column(name = "days_next_cleaning")
    private Integer daysNextCleaning;

    @Column(name = "remark")
    private String remark;

    @Column(name = "resident_type")
    private Integer residentType;

    @Column(name = "biz_id")
    private Long bizId;
}
