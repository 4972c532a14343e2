/*
 * Maps one row of biz_unit, holding the unit's name, code and Integer status, scoped to a corp by
 * corpId. The database generates id on insert.
 */
package cn.mirevo.trade.dal.common.entity;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "biz_unit")
public class BizUnit {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "status")
    private Integer status;

    @Column(name = "biz_unit_name")
    private String bizUnitName;

    @Column(name = "biz_unit_code")
    private String bizUnitCode;

    @Column(name = "corp_id")
    private String corpId;
}
