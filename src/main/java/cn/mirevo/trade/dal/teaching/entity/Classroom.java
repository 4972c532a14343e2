/*
 * Maps one row of classroom as a Lombok @Data bean: a room with its location, seating capacity,
 * provider contact and prices, plus corp scoping, an is_deleted column and audit fields.
 */
package cn.mirevo.trade.dal.teaching.entity;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "classroom")
public class Classroom {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "status")
    private Integer status;

    @Column(name = "num")
    private String num;

    @Column(name = "branch_school_id")
    private Long branchSchoolId;

    @Column(name = "name")
    private String name;

    @Column(name = "address")
    private String address;

    /**
     * An Integer, so null means no value was set, which is distinct from zero seats.
     */
    @Column(name = "max_seat_count")
    private Integer maxSeatCount;

    @Column(name = "provider")
    private String provider;

    /**
     * totalPrice, dayPrice and nightPrice are separate whole-number Long columns; none is computed
     * from the others here.
     */
    @Column(name = "total_price")
    private Long totalPrice;

    @Column(name = "day_price")
    private Long dayPrice;

    @Column(name = "night_price")
    private Long nightPrice;

    @Column(name = "contact_name")
    private String contactName;

    @Column(name = "contact_mobile")
    private String contactMobile;

    @Column(name = "remark")
    private String remark;

    /**
     * BigDecimal keeps the exact decimal digits of each coordinate. BigDecimal.equals, which
     * Lombok's equals relies on, treats 1.50 and 1.5 as different values.
     */
    @Column(name = "longitude")
    private BigDecimal longitude;

    @Column(name = "latitude")
    private BigDecimal latitude;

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
