/*
 * Maps one row of biz_unit_pay_setting, which links a biz unit code within a corp to its own app
 * id and secret. The database generates id on insert.
 */
package cn.mirevo.trade.dal.common.entity;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "biz_unit_pay_setting")
public class BizUnitPaySetting {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "biz_unit_code")
    private String bizUnitCode;

    @Column(name = "app_id")
    private String appId;

    @Column(name = "secret")
    private String secret;

    @Column(name = "corp_id")
    private String corpId;
}
