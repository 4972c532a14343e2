/*
 * Maps one row of the dorm_lock table to a bean that Lombok's @Data fills with accessors, equals,
 * hashCode and toString, while the tk.mybatis generic mapper reads the @Table and @Column names to
 * build its SQL for this entity.
 */
package cn.mirevo.trade.dal.dorm.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 科技之眼云平台锁
 **/
@lombok.Data
@Table(name = "dorm_lock")
public class DormLock {
    /**
     * The database assigns id through its identity column on insert, so it stays null on a new
     * object until the row is written.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(name = "biz_id")
    private Long bizId;
    @Column(name = "sciener_username")
    private String scienerUsername;
    @Column(name = "lock_id")
    private Integer lockId;
    @Column(name = "lock_name")
    private String lockName;
    @Column(name = "lock_alias")
    private String lockAlias;
    @Column(name = "lock_mac")
    private String lockMac;
    @Column(name = "electric_quantity")
    private Integer electricQuantity;
    @Column(name = "feature_value")
    private String featureValue;
    @Column(name = "has_gateway")
    private Integer hasGateway;
    @Column(name = "lock_data")
    private String lockData;
    @Column(name = "group_id")
    private Integer groupId;
    @Column(name = "group_name")
    private String groupName;
    private Date date;
    @Column(name = "create_time")
    private Date createTime;
    @Column(name = "is_deleted")
    private Integer isDeleted;
}
