/*
 * Maps the user_biz_unit table, where each row links a userId to a bizUnitCode within a bizId and
 * corpId.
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
@Table(name = "user_biz_unit")
public class UserBizUnit {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "corp_id")
    private String corpId;

    @Column(name = "user_id")
    private Long userId;

    @Column(name = "biz_unit_code")
    private String bizUnitCode;

    /**
     * Only create audit columns exist here, with no update_by or update_time, so a change to a
     * link leaves no update record on the row.
     */
    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;
}
