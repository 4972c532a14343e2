/*
 * Maps one row of org_pay_setting. An org, biz and company tag are tied to an app id, a secret and
 * a separate pay-award app id. The database generates id on insert.
 */
package cn.mirevo.trade.dal.common.entity;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "org_pay_setting")
public class OrgPaySetting {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "app_id")
    private String appId;

    @Column(name = "secret")
    private String secret;

    /**
     * This app id is stored separately from appId above and is read on its own.
     */
    @Column(name = "pay_award_app_id")
    private String payAwardAppId;

    @Column(name = "org_id")
    private Long orgId;

    @Column(name = "company_tag")
    private String companyTag;

    @Column(name = "biz_id")
    private Long bizId;
}
