package cn.mirevo.trade.dal.dorm.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * Maps dorm_cleaner: a cleaner's name and mobile, a block number, biz scope, a soft-delete flag
 * and audit columns.
 */
@Data
@Table(name = "dorm_cleaner")
public class DormCleaner {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "mobile")
    private String mobile;

    @Column(name = "name")
    private String name;

    /**
     * Uses the same Integer type as DormRoom.block and RoomTreeQuery.block, so values compare
     * without conversion.
     */
    @Column(name = "block")
    private Integer block;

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
