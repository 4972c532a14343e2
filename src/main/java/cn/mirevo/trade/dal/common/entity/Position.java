/*
 * Maps one row of the `position` table for the tk.mybatis generic mapper, with Lombok's @Data
 * generating getters, setters, equals, hashCode and toString. Each field binds to the column named
 * in its @Column annotation. PositionMapper and its inherited CRUD methods read and write rows
 * through this class, and its custom queries pair corpId with recruitCode, examPeriod,
 * examTypeCode or num.
 */
package cn.mirevo.trade.dal.common.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "`position`")
public class Position {

    /**
     * IDENTITY leaves key generation to the database's auto-increment column, so id stays null on
     * a new object until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Every field is a wrapper type, so null means "not set". The generic mapper's selective
     * insert and update skip null fields, and its entity-based select matches only on non-null
     * ones.
     */
    @Column(name = "exam_type_code")
    private String examTypeCode;

    @Column(name = "lowest_score")
    private Long lowestScore;

    @Column(name = "exam_period")
    private String examPeriod;

    @Column(name = "recruit_code")
    private String recruitCode;

    @Column(name = "max_sale_count")
    private Integer maxSaleCount;

    @Column(name = "num")
    private String num;

    @Column(name = "position_name")
    private String positionName;

    @Column(name = "recruit_area")
    private String recruitArea;

    @Column(name = "recruit_agency")
    private String recruitAgency;

    @Column(name = "agency")
    private String agency;

    @Column(name = "recruit_count")
    private Integer recruitCount;

    @Column(name = "remark")
    private String remark;

    @Column(name = "degree")
    private String degree;

    @Column(name = "education")
    private String education;

    @Column(name = "major")
    private String major;

    @Column(name = "political_status")
    private String politicalStatus;

    @Column(name = "recruit_rate")
    private Integer recruitRate;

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
